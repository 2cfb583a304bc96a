/*
 * Turns the asynchronous outcome of a repetitions upload into a Result for the callback.
 * onResponse classifies by status: 401 and 408 map directly. Other failures parse the error body
 * for a message and become ServerError, Unauthorized or InvalidResponse. A 2xx reply with a body
 * succeeds. onFailure maps transport exceptions to connection errors.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RetryTokenCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val statusCode = response.raw().code
        // Retrofit fills body() only for successful responses, so any non-2xx status leaves this
        // null.
        val successBody = when {
            response.isSuccessful -> response.body()
            else -> null
        }
        val result = when {
            ResponseBody::class == Unit::class && statusCode in 200..299 -> Result.success(Unit)

            // A 2xx with no body, such as a 204, also lands here and, not being 401 or 408, ends
            // as an InvalidResponse carrying that status.
            successBody == null || statusCode !in 200..299 -> {
                val networkError = when (statusCode) {
                    401 -> AuthenticationError.Unauthorized
                    // 408 is reported as a timeout with no underlying exception attached.
                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        // The error body is read once here and the same string is reused for
                        // parsing and for the error fields.
                        val errorBodyString = response.errorBody()?.string()

                        var errorJsonObject: JsonElement?
                        var errorMessageString: String?
                        try {
                            // The message is kept only when the body is a JSON object with a
                            // string message field; any parse or shape error is recorded and
                            // leaves both values null.
                            errorJsonObject = JsonParser.parseString(errorBodyString)
                            errorMessageString = errorJsonObject.asJsonObject["message"]?.asString
                        } catch (error: Throwable) {
                            Firebase.crashlytics.recordException(error)
                            errorJsonObject = null
                            errorMessageString = null
                        }

                        // For example, a 503 becomes ServerError with the raw body and any parsed
                        // message.
                        when (statusCode) {
                            in 500..599 -> NetworkServiceError.ServerError(
                                errorBodyString,
                                errorMessageString
                            )
                            else -> {
                                // For other statuses, no message gives InvalidResponse. A message
                                // starting with the UNAUTHORIZED text, compared
                                // case-insensitively, gives Unauthorized, so a 403 whose message
                                // begins that way counts as an auth failure.
                                if (errorMessageString == null) NetworkServiceError.InvalidResponse(
                                    statusCode, errorBodyString, errorJsonObject, null
                                )
                                else when (errorMessageString.uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                    true -> AuthenticationError.Unauthorized
                                    else -> NetworkServiceError.InvalidResponse(
                                        statusCode, errorBodyString, errorJsonObject, errorMessageString
                                    )
                                }.also {
                                    // The also applies only to the message branch: it delivers the
                                    // failure and returns, skipping the final callback. The
                                    // no-message InvalidResponse continues to the failure built
                                    // below.
                                    return callback(Result.failure(it))
                                }
                            }
                        }
                    }
                }

                Result.failure(networkError)
            }
            else -> Result.success(successBody)
        }
        callback(result as Result<Nothing>)
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // UnknownHostException and SocketTimeoutException keep the exception inside
        // CannotResolveHost or Timeout; any other throwable becomes a generic Failure.
        when (t) {
            is UnknownHostException -> {
                val connectionFailure = ConnectionFailure.CannotResolveHost(t)
                Result.failure<Unit>(NetworkServiceError.ConnectionError(connectionFailure))
            }
            is SocketTimeoutException -> {
                val connectionFailure = ConnectionFailure.Timeout(t)
                Result.failure<Unit>(NetworkServiceError.ConnectionError(connectionFailure))
            }
            else -> Result.failure<Unit>(NetworkServiceError.Failure(t))
        }.let(callback)
    }
}
