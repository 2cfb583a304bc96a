/*
 * Turns the outcome of a Retrofit user fetch into a Result and passes it to the function given at
 * construction. onResponse checks a successful body first, then the fixed statuses 401 and 408,
 * and only then reads and parses the error body to find a "message" field. It then sorts the rest
 * into server errors, responses without a message, and known message texts. onFailure maps
 * transport exceptions to connection errors. Every branch ends in one call to the function.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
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
import retrofit2.Response

/**
 * A Retrofit [Callback] implementation for handling the response from a user fetch request
 * after refreshing an authentication token.
 *
 * This callback processes the server response, distinguishing between authentication errors,
 * network-related errors, server errors, invalid responses and successful data retrieval.
 *
 * @property callback A function that processes the result: either a successfully retrieved [UserDto] or an error.
 */
class RefreshedUserCallback(
    private val callback: (Result<UserDto>) -> Unit
) : Callback<UserDto> {
    /**
     * The order of checks matters: a 2xx with a body wins, 401 and 408 are decided from the status
     * alone without reading the error body, and only the remaining codes parse the body. For
     * example, a 404 whose message equals the EMAIL_NOT_VERIFIED raw value after upper-casing
     * becomes AuthenticationError.EmailNotVerified.
     */
    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        val code = response.raw().code
        // The body is read only when isSuccessful, so a non-2xx response gives null here. A 2xx
        // with a null body also falls through, and with no message found it ends up as
        // InvalidResponse.
        val body = if (response.isSuccessful) response.body() else null
        // A Unit response type counts as success for any 2xx status, even without a body
        if (UserDto::class.java == Unit::class.java && code in 200..299) {
            @Suppress("UNCHECKED_CAST")
            return callback(Result.success(Unit as UserDto))
        } else if (body != null && code in 200..299) {
            return callback(Result.success(body))
        }

        when (code) {
            401 -> {
                return callback(Result.failure(AuthenticationError.Unauthorized))
            }
            408 -> {
                return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            }
        }
        // string() consumes the body stream, so the text is read once here and reused both for
        // parsing and for the error payloads below.
        val errorBodyString = response.errorBody()?.string()
        // Text that is not JSON, or JSON that is not an object, throws inside this block. The
        // exception is recorded to Crashlytics and becomes a null pair, so classification goes on
        // with only the status and the raw text.
        val (errorJson, messageString) = try {
            val errorJson = JsonParser.parseString(errorBodyString)
            val messageString = errorJson?.asJsonObject?.get("message")?.asString
            errorJson to messageString
        } catch (exception: Throwable) {
            Firebase.crashlytics.recordException(exception)
            null to null
        }
        // Any 5xx is reported as ServerError before message matching, even when the message text
        // would match an authentication case.
        if (code in 500..599) {
            return callback(Result.failure(NetworkServiceError.ServerError(errorBodyString, messageString)))
        }
        // Without a message there is nothing to match, so a status such as 400 with an empty or
        // non-JSON body becomes InvalidResponse, keeping the raw body and any parsed JSON.
        if (messageString == null) {
            return callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        code,
                        errorBodyString,
                        errorJson,
                        null
                    )
                )
            )
        }
        // Unauthorized is a case-insensitive prefix match, so any message that starts with that
        // text counts. The other cases must equal the raw value exactly once the message is
        // upper-cased. Anything unmatched becomes InvalidResponse carrying the message.
        val error: Throwable = if (messageString.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
            AuthenticationError.Unauthorized
        } else {
            when (messageString.uppercase()) {
                ErrorMessage.ERROR_USER_NOT_FOUND.rawValue -> AuthenticationError.UserNotRegistered
                ErrorMessage.USER_NOT_REGISTERED.rawValue -> AuthenticationError.UserNotRegistered
                ErrorMessage.EMAIL_NOT_VERIFIED.rawValue -> AuthenticationError.EmailNotVerified
                else -> null
            } ?: NetworkServiceError.InvalidResponse(
                code,
                errorBodyString,
                errorJson,
                messageString
            )
        }
        callback(Result.failure(error))
    }
    /**
     * Only transport-level failures reach here. Host lookup failures and socket timeouts become
     * ConnectionError variants that keep the exception, and every other throwable is wrapped in
     * NetworkServiceError.Failure.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        when (t) {
            is UnknownHostException ->
                return callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
                    )
                )
            is SocketTimeoutException ->
                return callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(t)
                        )
                    )
                )
            else ->
                return callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
