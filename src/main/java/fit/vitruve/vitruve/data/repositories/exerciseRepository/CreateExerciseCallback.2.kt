/*
 * Turns the outcome of a create-exercise Retrofit call into a single Result and passes it to the
 * supplied callback. onResponse treats a 2xx with a body as success and maps 408 and 401 from the
 * status code alone. For every other code it reads the error body as JSON and picks a server,
 * authentication, exercise-specific or invalid-response error. onFailure classifies the thrown
 * exception by its type. Both paths finish by handing the built Result to the callback.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class CreateExerciseCallback(private val callback: (Result<ExerciseDto>) -> Unit) :
    Callback<ExerciseDto> {
    override fun onResponse(
        call: Call<ExerciseDto>,
        response: Response<ExerciseDto>
    ) {
        // Retrofit only gives a body for successful responses, so data is null for any error code
        // and can never reach the success branch below.
        val data = if (response.isSuccessful) response.body() else null
        // Check if the server response was a success.
        val result: Result<ExerciseDto> = if (ExerciseDto::class == Unit::class && response.raw()
                .code in 200..299
        ) {
            Result.success(Unit as ExerciseDto)
        } else if (data != null && response.raw().code in 200..299) {
            // Success needs both a non-null body and a 2xx code. A 2xx with no body, such as 204,
            // falls through to the status-code mapping.
            Result.success(data)
        } else {
            when (response.raw().code) {
                // 408 and 401 are decided before the error body is read. The Timeout here has a
                // null cause because no exception was thrown, unlike the one built in onFailure.
                408 -> Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(
                            null
                        )
                    )
                )
                401 -> Result.failure(AuthenticationError.Unauthorized)
                else -> {
                    // Attempt to read the backend message from the error body.
                    val errorStr = response.errorBody()?.string()
                    var error: JsonElement? = null
                    var errorMessage: String? = null
                    // A non-JSON body, or JSON that is an array or primitive rather than an
                    // object, throws inside this block. The catch records it to Crashlytics and
                    // clears both values, so the mapping continues from the raw text alone. A 204
                    // with no error body ends up here too and becomes InvalidResponse.
                    try {
                        error = JsonParser.parseString(errorStr)
                        errorMessage = error?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        error = null
                        errorMessage = null
                    }
                    // A 5xx wins over any message in the body. For example, a 503 with body
                    // {"message":"x"} becomes ServerError with rawError set to that text and
                    // parsedMessage "x".
                    if (response.raw().code in 500..599) {
                        Result.failure(
                            NetworkServiceError.ServerError(
                                rawError = errorStr,
                                parsedMessage = errorMessage
                            )
                        )
                    } else if (errorMessage == null
                    ) {
                        // A non-5xx code with no readable message, such as a 400 with a plain-text
                        // body, keeps the status code, the raw text and any parsed JSON.
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode = response.raw().code,
                                rawError = errorStr, parsed = error, backendMessage = null
                            )
                        )
                    } else if (errorMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                    ) {
                        // Reached when the message starts with the UNAUTHORIZED raw value,
                        // ignoring case. So a 403 whose message begins that way is reported the
                        // same as a 401.
                        Result.failure(
                            AuthenticationError.Unauthorized
                        )
                    } else {
                        // The uppercased message is compared for exact equality with each
                        // ErrorMessage raw value. Any message that matches none of them yields
                        // null.
                        val resultError: CreateExerciseError? =
                            when (errorMessage.uppercase()) {
                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                    CreateExerciseError.MissingMandatoryFields
                                }
                                ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue -> {
                                    CreateExerciseError.LimitReachedExercise()
                                }
                                ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> {
                                    CreateExerciseError.MaxCustomTagsForUser
                                }
                                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                                    CreateExerciseError.MaxFavoritesCount
                                }
                                else -> {
                                    null
                                }
                            }
                        if (resultError != null) {
                            Result.failure(resultError)
                        } else {
                            // A message that was read but not recognised is passed along as
                            // backendMessage, together with the status code and the raw body.
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode = response.raw().code,
                                    rawError = errorStr, parsed = error, backendMessage = errorMessage
                                )
                            )
                        }
                    }
                }
            }
        }
        callback(result)
    }

    /**
     * Transport-level failures, where no HTTP response exists. DNS resolution errors and socket
     * timeouts each get their own ConnectionFailure, which keeps the exception. Every other
     * throwable is wrapped as a generic Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        val result: Result<ExerciseDto>
        if (t is UnknownHostException) {
            result =
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
        } else if (t is SocketTimeoutException) {
            result =
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
        } else {
            result = Result.failure(NetworkServiceError.Failure(t))
        }
        callback(result)
    }
}
