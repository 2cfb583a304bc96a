/*
 * Continues a backend availability check for a prepared upload request. If the server is
 * unreachable, it fails right away. Otherwise it enqueues the stored Retrofit call and turns the
 * outcome into a Result for the callback. A 2xx response with a body passes through. HTTP
 * statuses, JSON error messages and transport exceptions each become a typed error.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

class RetryAvailabilityCallback(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>,
) : (Boolean) -> Unit {
    /**
     * Invoke at most once, since a Retrofit Call can be enqueued only once.
     */
    override fun invoke(isAvailable: Boolean) {
        // When unavailable, the callback gets BackendServerUnreachable and the call is never sent.
        if (!isAvailable) {
            callback.invoke(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
            return
        }

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val code = response.raw().code
                // Only successful responses expose body(); error responses carry their payload in
                // errorBody() instead.
                val body = if (response.isSuccessful) response.body() else null
                // A successful status with a null body, such as 204, falls through to the error
                // mapping below.
                if (body != null && code in 200..299) {
                    callback.invoke(Result.success(body))
                    return
                }

                // Map the HTTP status and the "message" field of the error body to a typed error
                val failure: Throwable = when (code) {
                    // 401 and 408 are decided by status alone, without reading the error body.
                    401 -> AuthenticationError.Unauthorized
                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        // string() consumes the stream, so the body is read once here and reused
                        // for parsing and for the error values.
                        val errorBody = response.errorBody()?.string()
                        var element: JsonElement?
                        var message: String?
                        try {
                            // Non-JSON text, a null body or a JSON value that is not an object
                            // throws here and lands in the catch with no element and no message.
                            element = JsonParser.parseString(errorBody)
                            message = element?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            element = null
                            message = null
                        }
                        when {
                            // 5xx is checked before the message, so a server error never becomes
                            // Unauthorized, whatever its message says.
                            code in 500..599 -> NetworkServiceError.ServerError(errorBody, message)
                            message == null -> NetworkServiceError.InvalidResponse(code, errorBody, element, null)
                            // The prefix test ignores letter case, so any message that starts with
                            // the UNAUTHORIZED raw value, in upper or lower case, counts as an
                            // authentication error.
                            message.uppercase(Locale.ROOT).startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)
                            ) -> AuthenticationError.Unauthorized
                            else -> NetworkServiceError.InvalidResponse(code, errorBody, element, message)
                        }
                    }
                }
                callback.invoke(Result.failure(failure))
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Transport failures with no HTTP response are split into DNS failure, timeout, or
                // a generic Failure that wraps the original throwable.
                if (t is UnknownHostException) callback.invoke(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
                    )
                )
                else if (t is SocketTimeoutException)
                    callback.invoke(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(
                                    t
                                )
                            )
                        )
                    )
                else callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
            }
        })
    }

}
