/*
 * Turns the outcome of an asynchronous Retrofit call for an ExerciseDto into one Result handed to
 * the callback. onResponse yields success only for a 2xx status with a non-null body. Every other
 * response is classified by status code first, then by the message field of the JSON error body,
 * into authentication, timeout, server, create-exercise or invalid-response errors. onFailure
 * covers calls that got no HTTP response and classifies them by exception type. Failures while
 * parsing the error body are recorded to Crashlytics and never thrown.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateExerciseResponseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
): Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val statusCode = response.raw().code
        // Retrofit reports isSuccessful only for codes 200..299, so the body is read only then and
        // any other status leaves exerciseDto null.
        val exerciseDto = if (response.isSuccessful) {
            response.body()
        } else {
            null
        }
        // A 2xx response counts as success without a body only when the expected type is Unit
        if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
            return callback(Result.success(Unit as ExerciseDto))
        }
        // A 2xx without a body also enters this branch. Every path inside returns, so the success
        // call at the end never runs without a body.
        if (exerciseDto == null || statusCode !in 200..299) {

            // 401 and 408 are decided from the status alone, before the error body is read.
            return when (statusCode) {
                401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                408 -> callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    )
                )
                else -> {
                    // The error body can be consumed only once, so it is kept as a string that is
                    // both parsed and passed into the error values.
                    val errorBodyStr = response.errorBody()?.string()
                    var jsonElement: JsonElement?
                    val errorMessage: String? = try {
                        // A null or non-JSON body, a body that is not an object, or a non-string
                        // message throws; a missing message gives null. Either way errorMessage
                        // ends null.
                        jsonElement = JsonParser.parseString(errorBodyStr)
                        jsonElement?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        jsonElement = null
                        null
                    }

                    when {
                        // 5xx is checked before the message, so a 503 with an unparseable body
                        // still becomes ServerError(body, null).
                        statusCode in 500..599 -> callback(
                            Result.failure(
                                NetworkServiceError.ServerError(errorBodyStr, errorMessage)
                            )
                        )
                        errorMessage == null -> callback(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    errorBodyStr,
                                    jsonElement,
                                    errorMessage
                                )
                            )
                        )
                        // Case-insensitive prefix test applied whatever the status, so a 403 whose
                        // message starts with the UNAUTHORIZED value is reported like a 401.
                        errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> callback(
                            Result.failure(AuthenticationError.Unauthorized)
                        )
                        else -> {
                            // The upper-cased message must equal a rawValue exactly. For example,
                            // a 400 whose upper-cased message equals
                            // MAX_FAVOURITES_REACHED.rawValue gives MaxFavoritesCount, while an
                            // unlisted message falls to InvalidResponse.
                            val createExerciseError = when(errorMessage.uppercase()) {
                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
                                ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue -> CreateExerciseError.LimitReachedExercise()
                                ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                else -> null
                            }

                            if (createExerciseError != null) {
                                callback(Result.failure(createExerciseError))
                            } else {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorBodyStr,
                                            jsonElement,
                                            errorMessage
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        // Reached only with a 2xx status and a non-null body, so the cast cannot fail.
        callback(Result.success((exerciseDto as ExerciseDto)))
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // No HTTP response arrived. DNS lookup failures and socket timeouts get their own
        // ConnectionFailure cases carrying the exception; anything else is wrapped as Failure.
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
