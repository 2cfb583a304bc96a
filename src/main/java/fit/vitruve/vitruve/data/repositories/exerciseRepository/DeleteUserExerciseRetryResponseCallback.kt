/*
 * Maps the result of the retried delete-exercise request onto the caller's Result<Unit> callback,
 * using the same status and error-body rules as the first attempt. Retrofit calls onFailure when
 * no HTTP response arrives and onResponse otherwise. Parse errors in the error body are sent to
 * Crashlytics rather than surfaced.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Handles call responses for the retried deleteUserExercise call
 *
 * @property callback the callback to send the result to
 */
internal class DeleteUserExerciseRetryResponseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {

    /**
     * No response was received, so the exception type decides between an unresolved host, a
     * timeout and a generic failure carrying the throwable.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        when (val code = response.raw().code) {
            in 200..299 -> callback(Result.success(Unit))
            // 401 and 408 are settled from the status alone, so their bodies are never read. The
            // 408 timeout carries no throwable because no exception occurred.
            401 -> callback(Result.failure(AuthenticationError.Unauthorized))
            408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            else -> {
                // string() consumes the body stream, so the text is captured once and shared by
                // the errors below. It is null when there is no error body.
                val rawErrorBody = response.errorBody()?.string()
                var jsonErrorBody: JsonElement? = null
                val message = try {
                    jsonErrorBody = JsonParser.parseString(rawErrorBody)
                    jsonErrorBody?.asJsonObject?.get("message")?.asString
                } catch (throwable: Throwable) {
                    Firebase.crashlytics.recordException(throwable)
                    jsonErrorBody = null
                    null
                }
                // For example, a 502 gives ServerError(body, message) whatever the message says,
                // while a 422 goes on to the message checks.
                when (code) {
                    in 500..599 -> callback(
                        Result.failure(
                            NetworkServiceError.ServerError(
                                rawErrorBody,
                                message
                            )
                        )
                    )
                    else -> {
                        when (message) {
                            // A non-5xx status with no readable message, such as an HTML error
                            // page, becomes InvalidResponse with a null message.
                            null -> callback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        code,
                                        rawErrorBody,
                                        jsonErrorBody,
                                        null
                                    )
                                )
                            )
                            else -> {
                                when {
                                    // Both sides are uppercased, so the unauthorized prefix
                                    // matches in any letter case and yields the same error as a
                                    // 401.
                                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                    }
                                    else -> {
                                        // Any other message is passed through with the status
                                        // code, raw text and parsed JSON for the caller to
                                        // inspect.
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    code,
                                                    rawErrorBody,
                                                    jsonErrorBody,
                                                    message
                                                )
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
