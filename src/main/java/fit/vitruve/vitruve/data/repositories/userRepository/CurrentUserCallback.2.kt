/*
 * Turns a Retrofit response or transport failure for the current user into a Result and passes it
 * to the supplied callback, returning right after each delivery. onResponse sorts cases by status
 * first: 401 and 408 map straight to fixed errors, while other failures read the error body as
 * JSON to extract a "message" field. That message, or its absence, then selects a server error for
 * 5xx, an authentication error for known texts, or InvalidResponse carrying the status, raw body
 * and parsed JSON. onFailure separates host lookup and timeout exceptions from every other
 * transport failure.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback

class CurrentUserCallback(
    private val callback: (Result<UserDto>) -> Unit
) : Callback<UserDto> {
    override fun onResponse(call: Call<UserDto>, response: retrofit2.Response<UserDto>) {
        val rawResponse = response.raw()
        val statusCode: Int = rawResponse.code
        // body() is read only for successful statuses, so a 2xx whose body is null still falls
        // into the error handling below.
        val success: UserDto? = if (response.isSuccessful) response.body() else null
        // Calls without a body succeed on any 2xx status
        if ((UserDto::class == Unit::class && statusCode in 200..299)) {
            val value: UserDto = Unit as UserDto
            this.callback(Result.success(value))
            return
        }
        if (success == null || statusCode !in 200..299) {
            // 401 and 408 are decided by status alone, before the error body is read, so their
            // bodies are never parsed.
            val error: Throwable? = when (statusCode) {
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> null
            }
            if (error != null) {
                this.callback(Result.failure(error))
                return
            }
            // string() consumes the error body, so it is read once here and the same text is
            // reused by every error built below.
            val errorBodyInString: String? = response.errorBody()?.string()
            var errorBodyAsJson: JsonElement? = null
            var errorMessage: String? = null
            try {
                errorBodyAsJson = JsonParser.parseString(errorBodyInString)
                errorMessage = errorBodyAsJson?.asJsonObject?.get("message")?.asString
            } catch (parseError: Throwable) {
                Firebase.crashlytics.recordException(parseError)
                errorBodyAsJson = null
                errorMessage = null
            }
            // This runs before the message check, so a 503 with an HTML body still yields
            // ServerError, just with a null message.
            if (statusCode in 500..599) {
                this.callback(
                    Result.failure(
                        NetworkServiceError.ServerError(
                            errorBodyInString,
                            errorMessage
                        )
                    )
                )
                return
            }
            val message = errorMessage
            // With no message there is nothing to match, so any non-5xx error without a usable
            // message becomes InvalidResponse with a null message.
            if (message == null) {
                this.callback(
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            statusCode,
                            errorBodyInString,
                            errorBodyAsJson,
                            null
                        )
                    )
                )
                return
            }
            // Both sides are uppercased and only the prefix must match, so the unauthorized text
            // followed by extra detail still maps to Unauthorized.
            if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                this.callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }
            val specificError: Throwable? =
                when {
                    // Only the message is uppercased here, so each match depends on the rawValue
                    // being uppercase; not-found and not-registered both yield UserNotRegistered.
                    message.uppercase() == ErrorMessage.ERROR_USER_NOT_FOUND.rawValue -> AuthenticationError.UserNotRegistered
                    message.uppercase() == ErrorMessage.USER_NOT_REGISTERED.rawValue -> AuthenticationError.UserNotRegistered
                    message.uppercase() == ErrorMessage.EMAIL_NOT_VERIFIED.rawValue -> AuthenticationError.EmailNotVerified
                    else -> null
                }

            if (specificError != null) {
                this.callback(Result.failure(specificError))
                return
            }

            // Any other message is kept in InvalidResponse along with the status, raw body and
            // parsed JSON.
            this.callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        statusCode,
                        errorBodyInString,
                        errorBodyAsJson,
                        errorMessage
                    )
                )
            )
            return
        }
        val value: UserDto = success
        this.callback(Result.success(value))
    }

    /**
     * Runs when no HTTP response exists at all; only these two exception types get a specific
     * ConnectionFailure.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        if (t is UnknownHostException) {
            val error: Throwable = NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(t)
            )
            this.callback(Result.failure(error))
            return
        }
        if (t is SocketTimeoutException) {
            val error: Throwable = NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(t)
            )
            this.callback(Result.failure(error))
            return
        }
        this.callback(Result.failure(NetworkServiceError.Failure(t)))
    }
}
