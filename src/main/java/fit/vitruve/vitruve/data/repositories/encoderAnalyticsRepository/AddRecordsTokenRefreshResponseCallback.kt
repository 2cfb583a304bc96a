/*
 * Converts the asynchronous reply to an add-records call into a Result for one callback.
 * onResponse sorts the reply by HTTP status and parses the error body as JSON only for statuses
 * without a fixed mapping. onFailure maps transport exceptions to connection errors.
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
import java.util.Locale
import kotlin.Result
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddRecordsTokenRefreshResponseCallback(
    private val callback: (Result<ResponseBody>) -> Unit
): Callback<ResponseBody>
{
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The status is read from the raw OkHttp response, so it is known even when Retrofit
        // yields no body.
        val statusCode: Int = response.raw().code
        val responseBody: ResponseBody? = if (response.isSuccessful) response.body() else null
        val isVoidResponseType: Boolean = ResponseBody::class == Unit::class
        var result: Result<ResponseBody>

        when {
            isVoidResponseType && (statusCode in 200..299) -> {
                result = Result.success(Unit as ResponseBody)
            }
            // A bodyless 2xx such as 204 misses this branch. In the fallback errorBody() is null,
            // parsing throws, and the result is InvalidResponse(204, null, null, null).
            responseBody != null && (statusCode in 200..299) -> {
                result = Result.success(responseBody)
            }
            // A 401 is decided from the status alone; its body is never read.
            statusCode == 401 -> result = Result.failure(
                AuthenticationError.Unauthorized
            )
            // No throwable exists here, so Timeout carries null, unlike the timeout in onFailure.
            statusCode == 408 -> result = Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(null)
                )
            )
            else  -> {
                val bodyStr: String? = response.errorBody()?.string()
                var bodyJson: JsonElement? = null
                var message: String? = null

                // Parse errors, for example a JSON array body or a non-string message, are logged
                // to Crashlytics and clear both values, so classification continues without a
                // message.
                try {
                    bodyJson = JsonParser.parseString(bodyStr)
                    message = bodyJson?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    bodyJson = null
                    message = null
                }

                when {
                    // 5xx is checked before the message, so a 503 whose message starts with the
                    // unauthorized text stays a ServerError.
                    statusCode in 500..599 -> {
                        result = Result.failure(
                            NetworkServiceError.ServerError(bodyStr, message)
                        )
                    }
                    message == null -> {
                        result = Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode, bodyStr, bodyJson, null
                            )
                        )
                    }
                    // Locale.ROOT keeps this case-insensitive prefix match independent of the
                    // device language; for example, a 403 with that prefix in any letter case
                    // becomes Unauthorized.
                    message.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> {
                        result = Result.failure(
                            AuthenticationError.Unauthorized
                        )
                    }
                    else -> {
                        result = Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode, bodyStr, bodyJson, message
                            )
                        )
                    }
                }
            }
        }
        callback(result)
    }

    override fun onFailure(
        call: Call<ResponseBody>,
        t: Throwable
    ) {
        // Only these two exception types keep the throwable inside a ConnectionFailure; anything
        // else becomes a generic Failure.
        when (t) {
            is UnknownHostException -> {
                val networkServiceError = NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                callback(Result.failure(networkServiceError))
            }
            is SocketTimeoutException -> {
                val networkServiceError = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                callback(Result.failure(networkServiceError))
            }
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
