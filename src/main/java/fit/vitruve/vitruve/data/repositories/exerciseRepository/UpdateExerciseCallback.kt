/*
 * Turns each finished exercise update request into exactly one Result for the caller. A completed
 * HTTP response is sorted by status code first and by the error body's JSON "message" after that.
 * Transport exceptions are sorted by their exception type. A success yields the response body, and
 * every failure is wrapped in one of the app's typed error classes, so the caller never sees raw
 * Retrofit objects. Both entry points end by calling the stored callback once.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class UpdateExerciseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
    
    @Suppress("DEPRECATION")
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // The status comes from the raw OkHttp response, so every code is seen, including non-2xx
        // ones.
        val code = response.raw().code
        // A body is only read on a successful response. A 2xx reply with an empty body therefore
        // skips the success branch and falls through to the error handling.
        val body = if (response.isSuccessful) response.body() else null
        val result: Result<ExerciseDto> = when {
            ExerciseDto::class == Unit::class && code in 200..299 -> {
                @Suppress("UNCHECKED_CAST")
                Result.success(Unit as ExerciseDto)
            }
            body != null && code in 200..299 -> Result.success(value = body)
            // A 401 is mapped here, before the error body is read. An unauthorized message in the
            // body is only matched below for other codes, for example a 403.
            code == 401 -> Result.failure(
                exception = AuthenticationError.Unauthorized
            )
            // A 408 becomes a Timeout with no cause, because no exception was thrown here, unlike
            // in onFailure.
            code == 408 -> Result.failure(
                exception = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(cause = null)
                )
            )
            else -> {
                val errorBody = response.errorBody()
                // The error body can be read only once, so its text is kept here and reused both
                // for parsing and inside the error objects.
                val errorMessage = errorBody?.string()
                var jsonParsed: JsonElement? = null
                // If the body is not a JSON object, Gson's asJsonObject throws, which lands in the
                // catch. A JSON object with no "message" key yields null without an exception.
                val jsonError: String? = try {
                    jsonParsed = JsonParser.parseString(errorMessage)
                    jsonParsed?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    // The parse failure is reported and both values are cleared, so the code then
                    // behaves as if no message was sent.
                    Firebase.crashlytics.recordException(e)
                    jsonParsed = null
                    null
                }
                when {
                    // Server errors are checked before the message, so a 503 always becomes
                    // ServerError carrying the raw body text and any parsed message.
                    code in 500..599 -> {
                        // Return an error for any server error
                        Result.failure<ExerciseDto>(
                            exception = NetworkServiceError.ServerError(
                                errorMessage,
                                jsonError
                            )
                        )
                    }
                    // Without a readable message, the status code, the raw text and any parsed
                    // JSON are kept for diagnosis.
                    jsonError == null -> {
                        Result.failure(
                            exception = NetworkServiceError.InvalidResponse(
                                code,
                                errorMessage,
                                jsonParsed
                            , null)
                        )
                    }
                    // This match ignores case and only needs a prefix, so a message that begins
                    // with the unauthorized marker and adds detail still counts.
                    jsonError.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                        Result.failure(
                            exception = AuthenticationError.Unauthorized
                        )
                    }
                    // The remaining checks compare the whole upper-cased message with each known
                    // code and map it to a specific UpdateExercisesError.
                    jsonError.uppercase() == ErrorMessage.NO_EXERCISE_DATA.rawValue -> {
                        Result.failure(
                            exception = UpdateExercisesError.NoExerciseData()
                        )
                    }
                    jsonError.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                        Result.failure(
                            exception = UpdateExercisesError.NotEnoughPermissions()
                        )
                    }
                    jsonError.uppercase() == ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> {
                        Result.failure(
                            exception = UpdateExercisesError.ExerciseNotFound()
                        )
                    }
                    jsonError.uppercase() == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                        Result.failure(
                            exception = UpdateExercisesError.MaxFavouritesReached()
                        )
                    }
                    else -> {
                        // An unrecognised message becomes InvalidResponse, which keeps the message
                        // text next to the code and the body.
                        Result.failure(
                            exception = NetworkServiceError.InvalidResponse(
                                code,
                                errorMessage,
                                jsonParsed,
                                jsonError
                            )
                        )
                    }
                }
            }
        }
        callback(result)
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // Transport failures are sorted by exception type, and the original exception is kept as
        // the cause in every case.
        val result: Result<ExerciseDto> = when (t) {
            is UnknownHostException -> {
                Result.failure(
                    exception = NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(
                            cause = t
                        )
                    )
                )
            }
            is SocketTimeoutException -> {
                Result.failure(
                    exception = NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(
                            cause = t
                        )
                    )
                )
            }
            else -> {
                // Any other exception, including a cancellation, becomes a generic Failure.
                Result.failure(
                    exception = NetworkServiceError.Failure(cause = t)
                )
            }
        }
        callback(result)
    }
}
