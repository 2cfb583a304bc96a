/*
 * Turns a Retrofit exercise response into a Result for a single callback. onResponse treats a 2xx
 * with a body as success and maps 408 and 401 directly. For other codes it reads the error body
 * and tries to take a "message" field from it as JSON; 5xx becomes ServerError, known messages
 * become typed errors, and everything else becomes InvalidResponse. onFailure handles calls that
 * got no HTTP response and sorts them by exception type. Each path through onResponse invokes the
 * callback exactly once.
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
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ExerciseResponseCallback(private val callback: (Result<ExerciseDto>) -> Unit) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // The status comes from the raw OkHttp response, so it is available whether or not the
        // call succeeded.
        val code = response.raw().code
        // The body is read only for successful responses; for error responses Retrofit leaves it
        // null and the details are in errorBody.
        val dto = if (response.isSuccessful) response.body() else null

        when {
            ExerciseDto::class == Unit::class && code in 200..299 -> {
                @Suppress("UNCHECKED_CAST")
                val job = Unit as ExerciseDto
                callback(Result.success(job))
            }
            // A 2xx without a body falls through to the error mapping below, so a 204 ends up as
            // InvalidResponse with code 204 and no message.
            dto != null && code in 200..299 -> callback(Result.success(dto))
            else -> {
                // These two codes are mapped without reading the error body, and the returns stop
                // the generic mapping below from firing a second callback.
                when (code) {
                    408 -> {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                            )
                        )
                        return
                    }
                    401 -> {
                        callback(Result.failure(AuthenticationError.Unauthorized))
                        return
                    }
                }

                val errorResponse = response.errorBody()?.string()
                var json: JsonElement? = null
                // Any parse problem, such as an HTML error page or a body that is not a JSON
                // object, is recorded to Crashlytics and leaves both json and the message null.
                val messageFromServer = try {
                    json = JsonParser.parseString(errorResponse)
                    json?.asJsonObject?.get("message")?.asString
                } catch (t: Throwable) {
                    Firebase.crashlytics.recordException(t)
                    json = null
                    null
                }

                // 5xx responses always become ServerError, which keeps the raw body even when no
                // message could be parsed.
                if (code in 500..599) {
                    callback(Result.failure(NetworkServiceError.ServerError(errorResponse, messageFromServer)))
                } else {
                    if (messageFromServer != null) {
                        val errorWithParsedMessage = when {
                            // Only the unauthorized check is a case-insensitive prefix match. The
                            // other cases compare the uppercased message with the raw values as
                            // they are, so they match only when those values are themselves
                            // uppercase.
                            messageFromServer.uppercase().startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                            ) -> AuthenticationError.Unauthorized

                            messageFromServer.uppercase() == ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                            messageFromServer.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                            messageFromServer.uppercase() == ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                            messageFromServer.uppercase() == ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                            messageFromServer.uppercase() == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                            else -> null
                        }
                        // A message that matches none of the known values falls through to
                        // InvalidResponse. For example, a 404 with {"message":"oops"} gives
                        // InvalidResponse(404, body, json, "oops").
                        if (errorWithParsedMessage != null) {
                            callback(Result.failure(errorWithParsedMessage))
                            return
                        }
                    }
                    callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                code,
                                errorResponse,
                                json,
                                messageFromServer,
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Transport failures: an unresolvable host and a socket timeout become ConnectionError
     * variants that carry the exception, and anything else is wrapped in
     * NetworkServiceError.Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                )
            )

            is SocketTimeoutException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )
                )
            )

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
