/*
 * Maps a finished Retrofit ExerciseDto call onto one Result for the callback. In onResponse only a
 * 2xx status with a body succeeds. Other outcomes are sorted first by status (401, 408, 5xx), then
 * by the message string in the JSON error body, which picks an authentication error, a
 * CreateExerciseError case or InvalidResponse. onFailure handles transport exceptions by type.
 * Problems parsing the error body go to Crashlytics instead of propagating.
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

class CreateExerciseRetryCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
): Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val statusCode = response.raw().code
        // isSuccessful is true for 200..299 only, so a non-2xx status never reads body() and
        // exerciseDto stays null.
        val exerciseDto = if (response.isSuccessful) {
            response.body()
        } else {
            null
        }
        // A 2xx response counts as success without a body only when the expected type is Unit
        if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
            return callback(Result.success(Unit as ExerciseDto))
        }
        // Every branch inside returns. A 2xx without a body, such as 204, lands here with no error
        // body to parse and ends as InvalidResponse(204, null, null, null).
        if (exerciseDto == null || statusCode !in 200..299) {

            // The 401 and 408 checks come first and need no body.
            return when (statusCode) {
                401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                408 -> callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    )
                )
                else -> {
                    // string() consumes the body, so it is read once here and reused for parsing
                    // and for the error values.
                    val errorBodyStr = response.errorBody()?.string()
                    var jsonElement: JsonElement?
                    val errorMessage: String? = try {
                        // jsonElement is assigned inside the try so the catch can reset it.
                        // asJsonObject and asString throw on a non-object body or a non-string
                        // message, and those throws end as null.
                        jsonElement = JsonParser.parseString(errorBodyStr)
                        jsonElement?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        jsonElement = null
                        null
                    }

                    when {
                        // Checked before errorMessage, so a 5xx is always a ServerError;
                        // errorMessage is null there when the body had no usable message.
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
                        // Matches when the upper-cased message begins with the upper-cased
                        // UNAUTHORIZED value, for any status that reached this point.
                        errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> callback(
                            Result.failure(AuthenticationError.Unauthorized)
                        )
                        else -> {
                            // Only these four exact rawValue matches map to a CreateExerciseError;
                            // null selects InvalidResponse below.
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
        // Only a 2xx status with a non-null body gets here, which makes the cast hold.
        callback(Result.success((exerciseDto as ExerciseDto)))
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // No HTTP response was received. Host resolution failures and socket timeouts become
        // ConnectionError with the exception attached; everything else becomes Failure.
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
