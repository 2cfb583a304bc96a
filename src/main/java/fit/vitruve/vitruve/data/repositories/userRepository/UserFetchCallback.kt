/*
 * Turns a Retrofit reply to a user fetch into a Result for a single callback. A successful
 * response with a body yields success. Any other reply is mapped to an authentication or network
 * error by its status code and, when present, the message field of a JSON error body. onFailure
 * classifies transport failures by exception type. Each path calls the callback exactly once.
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
import retrofit2.Response

class UserFetchCallback(private val callback: (Result<UserDto>) -> Unit) : Callback<UserDto> {
    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        val statusCode = response.raw().code
        // body() is read only for a successful response, so a 2xx with an empty body leaves data
        // null and is handled as a failure.
        val data = if (response.isSuccessful) response.body() else null
        // Calls expecting no body succeed on any 2xx status
        if (UserDto::class == Unit::class && statusCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as UserDto))
            return
        }
        if (data == null || statusCode !in 200..299) {
            val failureError = when (statusCode) {
                // 401 and 408 are decided by status alone, without reading the error body.
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(null)
                )

                else -> {
                    // For a 2xx with no body, errorBody() is null and the null string fails to
                    // parse, so a 204 ends as InvalidResponse(204, null, null, null).
                    val errorBodyString = response.errorBody()?.string()
                    var errorMessage: String? = null
                    var parsedErrorElement: JsonElement? = null
                    try {
                        // Parse errors and bodies that are not JSON objects are caught. For
                        // example, a 400 with body [] parses as an array, asJsonObject throws,
                        // both values are left null, and the result is InvalidResponse(400, "[]",
                        // null, null).
                        parsedErrorElement = JsonParser.parseString(errorBodyString)
                        errorMessage = parsedErrorElement?.asJsonObject
                            ?.get("message")?.asString
                    } catch (t: Throwable) {
                        Firebase.crashlytics.recordException(t)
                        parsedErrorElement = null
                    }
                    // Any 5xx is a ServerError whatever the message; for example, 503 with
                    // {"message":"x"} gives ServerError(body, "x").
                    if (statusCode in 500..599) {
                        NetworkServiceError.ServerError(errorBodyString, errorMessage)
                    } else if (errorMessage == null) {
                        NetworkServiceError.InvalidResponse(
                            statusCode,
                            errorBodyString,
                            parsedErrorElement,
                            null
                        )
                    } else {
                        // Both sides are upper-cased, so this is a case-insensitive prefix match
                        // on the UNAUTHORIZED raw value.
                        if (errorMessage.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                        ) {
                            AuthenticationError.Unauthorized
                        } else {
                            // Only the message is upper-cased here, so a raw value matches only if
                            // it is stored in upper case.
                            val userError = when (errorMessage.uppercase()) {
                                ErrorMessage.ERROR_USER_NOT_FOUND.rawValue ->
                                    AuthenticationError.UserNotRegistered
                                ErrorMessage.USER_NOT_REGISTERED.rawValue ->
                                    AuthenticationError.UserNotRegistered
                                ErrorMessage.EMAIL_NOT_VERIFIED.rawValue ->
                                    AuthenticationError.EmailNotVerified
                                else -> null
                            }
                            // This branch calls the callback itself and returns, so the shared
                            // failure call below is skipped. A known message gives its
                            // AuthenticationError, and any other message gives an InvalidResponse
                            // that carries it.
                            if (userError != null) {
                                callback(Result.failure(userError))
                            } else {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorBodyString,
                                            parsedErrorElement,
                                            errorMessage
                                        )
                                    )
                                )
                            }
                            return
                        }
                    }
                }
            }
            // Reports the 401, 408, 5xx, message-less and UNAUTHORIZED-prefix outcomes.
            callback(Result.failure(failureError))
        } else {
            callback(Result.success(data))
        }
    }

    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        // UnknownHostException and SocketTimeoutException get their own ConnectionFailure kinds;
        // every other throwable, including other IOExceptions, is wrapped as Failure.
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
                    )
                )
            }
            is SocketTimeoutException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(t)
                        )
                    )
                )
            }
            else -> callback(
                Result.failure(NetworkServiceError.Failure(t))
            )
        }
    }
}
