/*
 * Turns the Retrofit outcome of an exercise-creation request into a Result<ExerciseDto> and hands
 * it to the callback it was built with. onResponse returns the body on a 2xx status and otherwise
 * maps the status and the error body's "message" field to typed errors. onFailure maps transport
 * exceptions to connection errors. Each onResponse or onFailure call invokes the callback exactly
 * once: either directly in a branch that then returns, or through the final call at the end of
 * onResponse.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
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

class ExerciseCreateCallback(private val callback: (Result<ExerciseDto>) -> Unit) :
    Callback<ExerciseDto> {

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val responseCode = response.raw().code
        // The body is read only for successful responses, so any non-2xx status leaves newResult
        // null.
        val newResult = if (response.isSuccessful) response.body() else null
        val newExerciseDtoResult: Result<ExerciseDto> = when {
            // Only reachable when the expected body type is Unit
            ExerciseDto::class == Unit::class && responseCode in 200..299 -> {
                val dto: Any = Unit
                Result.success(dto as ExerciseDto)
            }

            else -> {
                // A 2xx response with a null body also enters this error path. Its status is not
                // 401, 408 or 5xx, so it ends up as one of the message-based failures below.
                if (newResult == null || responseCode !in 200..299) {
                    when (responseCode) {
                        // First cases are when we do not have a valid code from the backend
                        401 -> {
                            Result.failure(AuthenticationError.Unauthorized)
                        }

                        // A 408 becomes a timeout with no cause, because there is no exception
                        // here, unlike the SocketTimeoutException case in onFailure.
                        408 -> {
                            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                        }

                        else -> {
                            // The error body is read once into a string, since an OkHttp
                            // ResponseBody stream can only be consumed once. The same text is then
                            // used for parsing and carried inside the error payloads.
                            val bodyString = response.errorBody()?.string()

                            // A body that is not a JSON object makes parsing or asJsonObject
                            // throw. The exception is recorded and both values become null, so a
                            // 400 with a plain-text body yields InvalidResponse(400, body, null,
                            // null).
                            val (codeCheckedJsonElement, codeCheckedParsedMessage) = try {
                                val jsonElement = JsonParser.parseString(bodyString)
                                Pair(jsonElement, jsonElement?.asJsonObject?.get("message")?.asString)
                            } catch (exception: Throwable) {
                                Firebase.crashlytics.recordException(exception)
                                Pair(null, null)
                            }

                            when {
                                // Any 5xx is reported as a server error before the message is
                                // looked at, even when parsing failed and the message is null.
                                responseCode in 500..599 -> Result.failure(
                                    NetworkServiceError.ServerError(bodyString, codeCheckedParsedMessage)
                                )

                                codeCheckedParsedMessage == null -> Result.failure(
                                    NetworkServiceError.InvalidResponse(responseCode, bodyString, codeCheckedJsonElement, null)
                                )

                                // Authentication error
                                codeCheckedParsedMessage.uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                    Result.failure(AuthenticationError.Unauthorized)

                                // Invalid response
                                else -> {
                                    // The uppercased message must equal one of these rawValues
                                    // exactly; the unauthorized check above only needs a prefix
                                    // match.
                                    val exerciseError = when (codeCheckedParsedMessage.uppercase()) {
                                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
                                        ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue -> CreateExerciseError.LimitReachedExercise()
                                        ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                        else -> null
                                    }

                                    // These branches call the callback themselves and return, so
                                    // the shared callback call at the end of onResponse is skipped
                                    // and the result is not delivered twice.
                                    if (exerciseError != null) {
                                        callback(Result.failure(exerciseError))
                                        return
                                    }

                                    callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(responseCode, bodyString, codeCheckedJsonElement, codeCheckedParsedMessage)
                                        )
                                    )
                                    return
                                }
                            }

                        }
                    }
                } else {
                    Result.success(newResult)
                }
            }
        }
        callback(newExerciseDtoResult)
    }

    override fun onFailure(
        call: Call<ExerciseDto>,
        t: Throwable
    ) {
        // Only transport-level throwables reach here; the two known network exceptions keep their
        // cause, and anything else is wrapped as a generic failure.
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
                )
            }

            is SocketTimeoutException -> {
                callback(
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
                )
            }

            else -> {
                callback(
                    Result.failure(NetworkServiceError.Failure(t))
                )
            }
        }
    }
}
