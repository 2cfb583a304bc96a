/*
 * Turns the outcome of the retried user request into a Result for the caller, without attempting
 * another token refresh. A 2xx response with a body becomes a success. Other responses are mapped
 * first by status code, then by the "message" field of the JSON error body, onto authentication or
 * network errors. Transport failures are classified by exception type in onFailure.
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
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetryUserResponseCallback(
    private val callback: (Result<UserDto>) -> Unit
) : Callback<UserDto> {
    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        val code = response.code()
        val body = if (response.isSuccessful) response.body() else null

        // Calls typed as Unit count as successful without a body
        if (UserDto::class == Unit::class && code in 200..299) {
            @Suppress("CAST_NEVER_SUCCEEDS")
            callback(Result.success(Unit as UserDto))

            return
        }

        // A 2xx with no body falls through to the mapping below and, with no message to read, ends
        // as InvalidResponse carrying that 2xx code.
        if (body != null && code in 200..299) {
            callback(Result.success(body))

            return
        }

        val error: Throwable = when (code) {
            // 401 and 408 are mapped directly without reading the error body.
            401 -> AuthenticationError.Unauthorized
            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            else -> {
                val errorString = response.errorBody()?.string()
                var element: JsonElement?
                var message: String?

                try {
                    // A body that fails to parse or is not a JSON object is recorded and leaves
                    // element and message null. For example, a 400 with a plain-text body becomes
                    // InvalidResponse(400, text, null, null).
                    element = JsonParser.parseString(errorString)
                    message = element?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    element = null
                    message = null
                }

                when {
                    // A 5xx status wins over the message, so a 503 whose body says unauthorized
                    // still becomes ServerError.
                    code in 500..599 -> NetworkServiceError.ServerError(errorString, message)
                    message == null -> NetworkServiceError.InvalidResponse(code, errorString, element, null)
                    // This is a case-insensitive prefix match, so any message that starts with the
                    // UNAUTHORIZED raw value maps to Unauthorized, whatever text follows.
                    message.uppercase(Locale.ROOT)
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> AuthenticationError.Unauthorized
                    else -> when (message.uppercase(Locale.ROOT)) {
                        // Both user-missing messages map to the same UserNotRegistered error.
                        ErrorMessage.ERROR_USER_NOT_FOUND.rawValue -> AuthenticationError.UserNotRegistered
                        ErrorMessage.USER_NOT_REGISTERED.rawValue -> AuthenticationError.UserNotRegistered
                        ErrorMessage.EMAIL_NOT_VERIFIED.rawValue -> AuthenticationError.EmailNotVerified
                        else -> NetworkServiceError.InvalidResponse(code, errorString, element, message)
                    }
                }
            }
        }

        callback(Result.failure(error))
    }

    /**
     * UnknownHostException and SocketTimeoutException get specific ConnectionFailure kinds; any
     * other throwable becomes NetworkServiceError.Failure.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            )
            is SocketTimeoutException -> callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            )
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
