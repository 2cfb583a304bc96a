/*
 * Converts the outcome of a Retrofit user request into a single Result for the caller's callback.
 * onResponse handles every HTTP reply: a 2xx with a body succeeds, while other replies become
 * typed errors chosen first by status code and then by the message field parsed from the JSON
 * error body. onFailure handles requests that ended in an exception instead of a reply, sorting
 * transport exceptions into connection errors.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCallback(private val callback: (Result<UserDto>) -> (Unit)) : Callback<UserDto> {
    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        // The status comes from the raw OkHttp response, and the body is read only for a
        // successful reply, so any non-2xx reply yields a null value.
        val statusCode = response.raw().code
        val value = if (response.isSuccessful) response.body() else null

        val result: Result<UserDto> = when {
            UserDto::class == Unit::class && statusCode in 200..299 -> {
                @Suppress("UNCHECKED_CAST")
                Result.success(Unit as UserDto)
            }

            value != null && statusCode in 200..299 -> {
                // Catches successful response that correctly returns a value
                Result.success(value)
            }
            else -> {
                // Catches error responses and 200 series HTTP responses without a body
                val error: Throwable = if (statusCode == 401) {
                    // A 401 maps straight to Unauthorized without reading the error body.
                    AuthenticationError.Unauthorized
                } else if (statusCode == 408) {
                    // A 408 reply is treated as a timeout; null is passed because there is no
                    // exception to attach, unlike the timeout in onFailure.
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                } else {
                    // errorBody is null for a 2xx reply with no body, so errorMessage can be null
                    // here.
                    val errorMessage = response.errorBody()?.string()
                    var errorElement: JsonElement? = null
                    var apiMessage: String? = null

                    // Attempts to extract a message from the API
                    try {
                        // Example: a body of {"message":"x"} sets apiMessage to x; a missing field
                        // leaves apiMessage null but keeps errorElement, while a null body,
                        // non-object JSON or non-string field throws before errorElement is
                        // assigned, leaving both null.
                        val json = JsonParser.parseString(errorMessage)
                        apiMessage = json?.asJsonObject?.get("message")?.asString
                        errorElement = json
                    } catch (e: Throwable) {
                        // A parse failure is only recorded; the reply still becomes an error
                        // below.
                        Firebase.crashlytics.recordException(e)
                    }

                    // Any 5xx becomes a ServerError whether or not a message was parsed.
                    if (statusCode in 500..599) {
                        NetworkServiceError.ServerError(errorMessage, apiMessage)
                    } else if (apiMessage == null) {
                        // A non-5xx reply without a readable message, such as a 404 whose body is
                        // not a JSON object with a string message, keeps the raw text and parsed
                        // element.
                        NetworkServiceError.InvalidResponse(statusCode, errorMessage, errorElement, null)
                    } else {
                        // Attempts to match some of the error messages returned by the API.
                        // If none matches, an invalid response error carrying the API message is used.
                        when {
                            // Only this check is a case-insensitive prefix match; the checks below
                            // compare the uppercased message for equality against rawValue as
                            // stored.
                            apiMessage.uppercase().startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                ) -> {
                                AuthenticationError.Unauthorized
                            }
                            apiMessage.uppercase() == ErrorMessage.ERROR_USER_NOT_FOUND.rawValue -> {
                                AuthenticationError.UserNotRegistered
                            }
                            apiMessage.uppercase() == ErrorMessage.USER_NOT_REGISTERED.rawValue -> {
                                AuthenticationError.UserNotRegistered
                            }
                            apiMessage.uppercase() == ErrorMessage.EMAIL_NOT_VERIFIED.rawValue -> {
                                AuthenticationError.EmailNotVerified
                            }
                            else -> {
                                NetworkServiceError.InvalidResponse(statusCode, errorMessage, errorElement, apiMessage)
                            }
                        }
                    }
                }
                Result.failure(error)
            }
        }
        callback(result)
    }

    /**
     * Runs when Retrofit reports an exception instead of a reply.
     */
    override fun onFailure(call: Call<UserDto>, throwable: Throwable) {
        when (throwable) {
            is UnknownHostException -> {
                // A DNS lookup failure maps to CannotResolveHost, keeping the original exception.
                val error = NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(throwable))
                callback(Result.failure(error))
            }
            is SocketTimeoutException -> {
                val error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(throwable))
                callback(Result.failure(error))
            }
            else -> {
                // Any other exception is wrapped as a generic Failure.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
            }
        }
    }
}
