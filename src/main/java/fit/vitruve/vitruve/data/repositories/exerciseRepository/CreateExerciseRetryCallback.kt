/*
 * Converts the response or failure of a create-exercise Retrofit call into a Result and hands it
 * to the supplied callback. It applies the same mapping as CreateExerciseCallback, written as when
 * expressions with positional constructor arguments. In onResponse, success needs a 2xx code plus
 * a body, and 408 and 401 are mapped before the body is touched. Every other code has its error
 * body parsed as JSON. The checks then run in this order: 5xx, missing message, unauthorized
 * prefix, known exercise errors. onFailure sorts transport exceptions by type.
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

internal class CreateExerciseRetryCallback(private val callback: (Result<ExerciseDto>) -> Unit): Callback<ExerciseDto> {
    override fun onResponse(
        call: Call<ExerciseDto>,
        response: Response<ExerciseDto>
    ) {
        // response.body() is null for non-2xx responses, so data stays null there and only a real
        // success can use it.
        val data = if (response.isSuccessful) response.body() else null
        // Check if the server response was a success.
        val result: Result<ExerciseDto> = if (ExerciseDto::class == Unit::class && response.raw().code in 200..299) {
            Result.success(Unit as ExerciseDto)
        } else if (data != null && response.raw().code in 200..299) {
            // A 2xx without a body, for example 204, is not treated as success and continues into
            // the status-code mapping.
            Result.success(data)
        } else {
            when (response.raw().code) {
                // Status 408 maps to a Timeout with a null cause, since no exception exists on
                // this path.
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
                    try {
                        // Parsing throws on non-JSON text, and asJsonObject throws when the JSON
                        // is not an object. The catch records the exception and resets both
                        // values, so the later branches see only the raw string.
                        error = JsonParser.parseString(errorStr)
                        errorMessage = error?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        error = null
                        errorMessage = null
                    }
                    when {
                        // The branches are checked top to bottom. A 5xx is therefore always a
                        // ServerError, even when its message would match a known exercise error.
                        response.raw().code in 500..599 -> {
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    errorStr,
                                    errorMessage
                                )
                            )
                        }
                        errorMessage == null -> {
                            // A 400 with an empty or plain-text body lands here. It reports the
                            // code, the raw text and any parsed JSON, with no backend message.
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    response.raw().code,
                                    errorStr, error, null
                                )
                            )
                        }
                        // Case-insensitive prefix match: a message that begins with the
                        // UNAUTHORIZED raw value and carries extra text still yields
                        // AuthenticationError.Unauthorized.
                        errorMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                            Result.failure(
                                AuthenticationError.Unauthorized
                            )
                        }
                        else -> {
                            // Known validation and limit messages map to CreateExerciseError cases
                            // by exact comparison with the uppercased message. For example, when a
                            // raw value is all uppercase, the same text sent in lowercase still
                            // matches.
                            val resultError: CreateExerciseError? =
                                when (errorMessage.uppercase()) {
                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                        CreateExerciseError.MissingMandatoryFields
                                    }
                                    ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue -> {
                                        // A new LimitReachedExercise is constructed for each
                                        // response, while the other cases are referenced without
                                        // construction.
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
                                // The unrecognised message text is kept as the last argument
                                // instead of being dropped.
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        response.raw().code,
                                        errorStr, error, errorMessage
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        callback(result)
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // Only UnknownHostException and SocketTimeoutException get specific connection failures
        // that carry the exception. All other throwables, including other I/O errors, become
        // NetworkServiceError.Failure.
        val result: Result<ExerciseDto> = when (t) {
            is UnknownHostException -> {
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            }
            is SocketTimeoutException -> {
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            }
            else -> {
                Result.failure(NetworkServiceError.Failure(t))
            }
        }
        callback(result)
    }
}
