/*
 * Turns the outcome of an asynchronous Retrofit edit-exercise call into one Result for the
 * callback. onResponse succeeds with the body for a 2xx response that has one. Otherwise it maps
 * the status code and any JSON "message" field in the error body to an authentication, connection,
 * server, exercise-specific or invalid-response error. onFailure maps transport exceptions to
 * connection errors. Each path invokes the callback once and then returns.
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

class EditCustomExerciseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val statusCode = response.raw().code
        // The body is read only for successful responses; for error statuses it stays null, so the
        // error branch below runs.
        val body = if (response.isSuccessful) response.body() else null

        // Responses typed as Unit carry no body
        if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
            callback.invoke(Result.success(Unit as ExerciseDto))
            return
        } else if (body == null || statusCode !in 200..299) {
            // The when is an expression: branches that yield an error fall through to the also
            // below, which delivers it. Branches that call the callback themselves return first,
            // so the callback runs only once.
            when (statusCode) {
                401 -> {
                    AuthenticationError.Unauthorized
                }

                408 -> {
                    // A 408 becomes a timeout with no cause, unlike the onFailure timeout, which
                    // carries the thrown exception.
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                }

                else -> {
                    // string() consumes the error body stream, so the body is read once here and
                    // that text is reused below.
                    val errorBody = response.errorBody()?.string()

                    // Parse JSON using Gson
                    var json: JsonElement? = null
                    var message: String?
                    try {
                        // A missing body, a body that is not JSON, or JSON whose root is not an
                        // object throws here. The exception is recorded and both json and message
                        // fall back to null.
                        json = JsonParser.parseString(errorBody)
                        message = json?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        json = null
                        message = null
                        Firebase.crashlytics.recordException(e)
                    }

                    // Any 5xx becomes a server error whatever the message. For example, 503 with
                    // {"message":"x"} gives ServerError(body, "x").
                    if (statusCode in 500..599) {
                        NetworkServiceError.ServerError(errorBody, message)
                    } else if (message == null) {
                        // This is also reached for a 2xx response with no body: its error body is
                        // null, so parsing fails and message is null.
                        NetworkServiceError.InvalidResponse(
                            statusCode, errorBody, json, null
                        )
                    } else {
                        // A case-insensitive prefix match, so a message that begins with the
                        // unauthorized text is reported as Unauthorized even when the status is,
                        // say, 403.
                        val isUnauthorizedError = message.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())

                        if (isUnauthorizedError) {
                            callback.invoke(Result.failure(AuthenticationError.Unauthorized))
                            return
                        }

                        // The upper-cased message is compared exactly with each rawValue, so a
                        // case can only match if its rawValue is itself upper case.
                        val updateExercisesErrorMessage = when (message.uppercase()) {
                            ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                            ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                            ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                            else -> null
                        }

                        if (updateExercisesErrorMessage != null) {
                            callback.invoke(Result.failure(updateExercisesErrorMessage))
                            return
                        }

                        // Any other message is returned as InvalidResponse, with the status, raw
                        // body, parsed JSON and message attached.
                        callback.invoke(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    errorBody,
                                    json,
                                    message
                                )
                            )
                        )
                        return

                    }
                }
            }.also { callback.invoke(Result.failure(it)) }
            return
        }

        callback(Result.success(body))
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // An unknown host or a socket timeout becomes a connection error that holds the exception;
        // anything else is wrapped as a generic failure.
        val error = when (t) {
            is UnknownHostException -> {
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            }

            is SocketTimeoutException -> {
                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            }

            else -> NetworkServiceError.Failure(t)
        }

        callback.invoke(Result.failure(error))
    }
}
