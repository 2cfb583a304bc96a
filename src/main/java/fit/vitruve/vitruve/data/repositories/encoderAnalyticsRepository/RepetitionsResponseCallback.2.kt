/*
 * Turns the outcome of an asynchronous Retrofit upload into one Result for the caller's callback.
 * Retrofit calls onResponse for any HTTP reply and onFailure for transport errors. onResponse
 * passes the body through only for a 2xx reply that has a body; otherwise it maps the status code
 * and the JSON error body to a NetworkServiceError or an AuthenticationError. onFailure maps the
 * exception type to a ConnectionFailure or to a generic Failure. Nothing is kept between calls
 * except the callback.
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

internal class RepetitionsResponseCallback(
    private val callback: (Result<ResponseBody>) -> Unit
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The code comes from the raw OkHttp response and decides every branch below, including
        // the success check.
        val responseCode = response.raw().code
        val result = if (response.isSuccessful && response.body() != null) response.body() else null
        // Both conditions are required. A 2xx reply with no body, such as a 204, goes to the error
        // mapping. Retrofit gives no error body for a successful reply, so it ends as
        // InvalidResponse(204, null, null, null).
        if (result != null && responseCode in 200..<300) {
            callback(Result.success(result))
        } else {
            callback(
                Result.failure(
                    when (responseCode) {
                        // 408 and 401 are decided by the code alone, so their error body is never
                        // read. A 408 becomes a Timeout with no cause, the same shape onFailure
                        // gives a socket timeout.
                        408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                        401 -> AuthenticationError.Unauthorized
                        else -> {
                            // string() consumes the error body, so the text is read once here and
                            // reused by every error built below.
                            val errorResponseData = response.errorBody()?.string()
                            // Any parsing failure discards both the parsed body and the message
                            var parsedBody: JsonElement? = null
                            var errorMessage: String? = null
                            try {
                                // A message is taken only from a top-level JSON object that has a
                                // string field named message. A body that parses to an array or a
                                // primitive makes asJsonObject throw, and the catch records that
                                // to Crashlytics instead of failing the callback.
                                parsedBody = JsonParser.parseString(errorResponseData)
                                errorMessage = parsedBody?.asJsonObject?.get("message")?.asString
                            } catch (e: Throwable) {
                                Firebase.crashlytics.recordException(e)
                                parsedBody = null
                            }
                            // The 5xx check comes before the message check. A 503 whose message
                            // starts with the unauthorized text still becomes ServerError, with
                            // the raw text and any extracted message.
                            if (responseCode in 500..599) {
                                NetworkServiceError.ServerError(errorResponseData, errorMessage)
                            } else if (errorMessage != null) {
                                // Both sides are upper-cased, so this is a case-insensitive prefix
                                // match. A 403 whose message begins with the UNAUTHORIZED text, in
                                // any casing, is reported as Unauthorized, the same as a real 401.
                                if (errorMessage.uppercase()
                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                ) {
                                    AuthenticationError.Unauthorized
                                } else NetworkServiceError.InvalidResponse(
                                    responseCode,
                                    errorResponseData,
                                    parsedBody,
                                    errorMessage
                                )
                            } else {
                                // Reached for a non-5xx error with no message. For example, a 404
                                // whose JSON object has no message field keeps its parsedBody here
                                // but carries null as the message.
                                NetworkServiceError.InvalidResponse(
                                    responseCode,
                                    errorResponseData,
                                    parsedBody,
                                    null
                                )
                            }
                        }
                    }
                )
            )
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Only UnknownHostException and SocketTimeoutException get their own ConnectionFailure
        // kinds. Any other throwable is wrapped as Failure, with the original exception kept as
        // its cause.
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

            else -> {
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(t)
                    )
                )
            }
        }
    }
}
