/*
 * Turns the Retrofit outcome of a fetch-current-user call into a Result for the caller. onResponse
 * treats a 2xx response with a body as success. Every other response is classified by its status
 * code and by the "message" field of its JSON error body into AuthenticationError and
 * NetworkServiceError cases. onFailure maps transport exceptions to connection errors. Each path
 * invokes the callback once: at the end of onResponse, or directly inside the mapping for
 * message-based errors.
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

class GetCurrentUserCallback(
    private val callback: (Result<Any?>) -> Unit) : Callback<UserDto> {
    override fun onResponse(
        call: Call<UserDto>,
        response: Response<UserDto>
    ) {
        val callback = this.callback
        // let is inline, so the bare returns inside this block leave onResponse itself and skip
        // the final callback.
        val result = call.let {
            val responseCode = response.raw().code
            // Despite the name, this holds the decoded UserDto body, and it is null for any
            // non-2xx response.
            val errorValue: UserDto? = response.takeIf { it.isSuccessful }?.body()
            if (UserDto::class == Unit::class && responseCode in 200 ..< 300) {
                var unit: Any = Unit
                var result: Result<Any?> = Result.success(
                    unit
                )
                return@let result
            }
            // A 2xx response with a null body is not a success; it falls through to the
            // status-code mapping.
            if (errorValue != null && responseCode in 200 ..< 300) {
                Result.success(errorValue)
            } else when (responseCode) {
                // 401 and 408 are decided by status alone, and their error body is never read.
                401 -> Result.failure(AuthenticationError.Unauthorized)
                408 -> Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                )
                else -> {
                    // The body is read once; the raw text goes into the errors below, while the
                    // parsed tree and its "message" string drive the classification.
                    val responseBody = response.errorBody()?.string()
                    var jsonElement: JsonElement? = null
                    // Given {"message":"Bad input"}, this yields "Bad input". A missing key yields
                    // null without throwing. Invalid JSON, or JSON that is not an object, throws
                    // and lands in the catch.
                    val errorDescription = try {
                        jsonElement = JsonParser.parseString(responseBody)
                        jsonElement?.asJsonObject?.get("message")?.asString
                    } catch (throwable: Throwable) {
                        // A parse failure is recorded and then treated as having no description,
                        // so classification goes on with null.
                        Firebase.crashlytics.recordException(throwable)
                        jsonElement = null
                        null
                    }
                    // Any 5xx, such as 503, becomes a ServerError with the raw body and
                    // description; the message matching below applies only to other codes, such as
                    // 400 or 403.
                    when (responseCode) {
                        in 500 ..< 600 -> Result.failure(
                            NetworkServiceError.ServerError(
                                responseBody,
                                errorDescription
                            )
                        )
                        else -> if (errorDescription == null) {
                            // Without a message, only the code and body remain; for example, a 404
                            // with no message becomes InvalidResponse with httpCode 404.
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    httpCode = responseCode,
                                    responseBody,
                                    jsonElement,
                                    errorDescription
                                )
                            )
                        } else if (errorDescription.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                            // A message that starts with ErrorMessage.UNAUTHORIZED's raw value,
                            // with both sides upper-cased, means Unauthorized whatever the status
                            // code.
                            Result.failure(AuthenticationError.Unauthorized)
                        } else {
                            // Only exact matches count: the upper-cased message is compared with
                            // each raw value as it stands. Both the not-found and the
                            // not-registered messages map to UserNotRegistered.
                            val authError: Throwable? = when {
                                errorDescription.uppercase() == ErrorMessage.ERROR_USER_NOT_FOUND.rawValue
                                -> AuthenticationError.UserNotRegistered
                                errorDescription.uppercase() == ErrorMessage.USER_NOT_REGISTERED.rawValue
                                -> AuthenticationError.UserNotRegistered

                                errorDescription.uppercase() == ErrorMessage.EMAIL_NOT_VERIFIED.rawValue
                                -> AuthenticationError.EmailNotVerified

                                else -> null
                            }
                            if (authError != null) {
                                return callback(Result.failure(authError))
                            }
                            // A message that matches no known case keeps the status code, raw
                            // body, parsed tree and description for the caller.
                            callback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        httpCode = responseCode,
                                        responseBody,
                                        jsonElement,
                                        errorDescription
                                    )
                                )
                            )
                            return
                        }
                    }
                }
            }
        }
        return callback(result)
    }

    /**
     * Retrofit calls this when no HTTP response arrived. UnknownHostException maps to
     * CannotResolveHost, SocketTimeoutException maps to Timeout, and anything else is wrapped as
     * Failure.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        val reason = when (t) {
            is UnknownHostException -> NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(t)
            )
            is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(t)
            )
            else -> NetworkServiceError.Failure(t)
        }
        return this.callback(Result.failure(reason))
    }
}
