/*
 * Maps the reply or transport error of an enqueued repetitions call into a Result for the stored
 * callback. Retrofit calls onResponse for any HTTP reply and onFailure for network-level failures.
 * Success needs a 2xx code and a body. Other replies are classified by status code first and then
 * by the message field of a JSON error body. Exceptions are classified by type. The instance holds
 * only the callback.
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

internal class RepetitionsRetryResponseCallback(
    private val callback: (Result<ResponseBody>) -> Unit
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The status code is read from the raw OkHttp response and is used both for the success
        // test and for classifying errors.
        val responseCode = response.raw().code
        val result = if (response.isSuccessful && response.body() != null) response.body() else null
        // isSuccessful alone is not enough. A 200 with a null body is not treated as success; it
        // goes through the error mapping and, because Retrofit gives no error body for a
        // successful reply, it ends as InvalidResponse(200, null, null, null).
        if (result != null && responseCode in 200..<300) {
            callback(Result.success(result))
        } else {
            callback(
                Result.failure(
                    when (responseCode) {
                        // Timeout and unauthorized codes are mapped before the body is touched, so
                        // their error body is never read or parsed. The Timeout here has a null
                        // cause because no exception exists.
                        408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                        401 -> AuthenticationError.Unauthorized
                        else -> {
                            // Reading the error body consumes it. It is read once, and the same
                            // text goes into ServerError or InvalidResponse below.
                            val errorResponseData = response.errorBody()?.string()
                            // Any parsing failure discards both the parsed body and the message
                            var parsedBody: JsonElement? = null
                            var errorMessage: String? = null
                            try {
                                // The message must be a string field named message on a top-level
                                // JSON object. A body that parses to something other than an
                                // object makes asJsonObject throw, and the exception is recorded
                                // to Crashlytics.
                                parsedBody = JsonParser.parseString(errorResponseData)
                                errorMessage = parsedBody?.asJsonObject?.get("message")?.asString
                            } catch (e: Throwable) {
                                Firebase.crashlytics.recordException(e)
                                parsedBody = null
                            }
                            // Any 5xx code produces ServerError whatever the message says. For
                            // example, a 500 with {"message":"x"} gives ServerError(raw text,
                            // "x").
                            if (responseCode in 500..599) {
                                NetworkServiceError.ServerError(errorResponseData, errorMessage)
                            } else if (errorMessage != null) {
                                // This is a case-insensitive prefix test against the UNAUTHORIZED
                                // raw value. A 400 whose message starts with that text is reported
                                // as Unauthorized rather than as an invalid response.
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
                                // Used when no message could be extracted, either because the JSON
                                // has no message field or because parsing failed and parsedBody
                                // was reset. The code and raw text are still passed on.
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
        // DNS failures and socket timeouts become specific ConnectionFailure kinds that carry the
        // exception. Every other throwable becomes a generic Failure.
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
