/*
 * Maps the outcome of a current-user request into a Result using the same rules as
 * CurrentUserCallback, but has no token-refresh step: every mapped result goes straight to
 * callback. Success needs a 2xx status and a non-null body. Codes 401 and 408 are decided by
 * status alone, 5xx becomes a server error, and other codes are classified from the error body's
 * message field. onFailure covers transport errors that produced no response.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Maps the response of the retried current user request to a [Result] and hands it to [callback].
 */
class RetriedCurrentUserCallback(private val callback: (Result<UserDto>) -> Unit) : Callback<UserDto> {
    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        // The status comes from the raw response, so it is the real HTTP code even when Retrofit
        // reports the call as unsuccessful.
        val statusCode = response.raw().code
        // Assigned only in the innermost branch, to the authentication error matched from the
        // message, or to null when nothing matches.
        var error: Throwable? = null
        val body = if (response.isSuccessful) response.body() else null
        // Exactly one Result is delivered per response. With no retry path, an Unauthorized here
        // ends the flow.
        callback(
            when {
                (body == null || statusCode !in 200..299) -> {
                    when (statusCode) {
                        // A 401 skips body parsing: the result is Unauthorized regardless of
                        // content.
                        HttpURLConnection.HTTP_UNAUTHORIZED -> {
                            Result.failure(AuthenticationError.Unauthorized)
                        }
                        // A 408 is treated as a connection timeout, and since no exception exists
                        // the cause is null.
                        HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                        }
                        else -> {
                            // The body stream is consumed once, and the string serves both the
                            // parse and the error payload.
                            val errorBodyString = response.errorBody()?.string()
                            // Reads the "message" field of a JSON error body; parse failures are reported and ignored
                            var errorJson: JsonElement? = null
                            val message: String? = try {
                                errorJson = JsonParser.parseString(errorBodyString)
                                errorJson?.asJsonObject?.get("message")?.asString
                            } catch (t: Throwable) {
                                Firebase.crashlytics.recordException(t)
                                errorJson = null
                                null
                            }
                            // Any 5xx becomes ServerError with the raw body and any parsed
                            // message. For example, a 503 with a message field of x gives
                            // ServerError(body, x).
                            when (statusCode) {
                                in 500..599 -> {
                                    Result.failure(
                                        NetworkServiceError.ServerError(
                                            errorBodyString,
                                            message
                                        )
                                    )
                                }
                                else -> if (message == null) {
                                    // With no message, the status, the raw body and the parsed
                                    // JSON (null if parsing threw) are kept.
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorBodyString,
                                            errorJson,
                                            null
                                        )
                                    )
                                } else {
                                    // Both sides are uppercased, so the prefix check ignores case;
                                    // a message starting with the lowercase form of the raw value
                                    // still matches.
                                    if (message.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                    ) {
                                        Result.failure(AuthenticationError.Unauthorized)
                                    } else {
                                        // The uppercased message is compared with each raw value
                                        // as it stands, and two distinct messages both become
                                        // UserNotRegistered.
                                        error = when (message.uppercase()) {
                                            ErrorMessage.ERROR_USER_NOT_FOUND.rawValue -> {
                                                AuthenticationError.UserNotRegistered
                                            }
                                            ErrorMessage.USER_NOT_REGISTERED.rawValue -> {
                                                AuthenticationError.UserNotRegistered
                                            }
                                            ErrorMessage.EMAIL_NOT_VERIFIED.rawValue -> AuthenticationError.EmailNotVerified
                                            else -> null
                                        }

                                        // When no known message matched, the message travels
                                        // inside InvalidResponse instead of as a typed
                                        // authentication error.
                                        if (error == null) {
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode,
                                                    errorBodyString,
                                                    errorJson,
                                                    message
                                                )
                                            )
                                        } else {
                                            Result.failure(error)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else -> Result.success(body)
            }
        )
    }

    /**
     * Called when no HTTP response arrived. An unresolved host and a socket timeout map to
     * specific connection failures, and everything else is wrapped in Failure.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
