/*
 * Maps the reply or failure of an enqueued Retrofit call to a single Result passed to the stored
 * callback. Success needs both a 2xx code and a non-null body. Failing replies are classified
 * first by status code, then by server range, then by the JSON "message" in the error body.
 * Transport exceptions are classified by their type.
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AddRepetitionsRetryResponseCallback(
    private val callback: (Result<ResponseBody>) -> Unit
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val code = response.code()
        // The body is only taken when isSuccessful, so a 2xx reply without a body goes on to the
        // error mapping.
        val body = if (response.isSuccessful) response.body() else null
        if (body != null && code in 200..299) {
            callback(Result.success(body))
            return
        }
        // 401 and 408 are decided from the code alone, without reading the error body.
        val error: Throwable = when (code) {
            401 -> AuthenticationError.Unauthorized
            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            else -> {
                // The error body can be consumed only once, so its text is kept and passed both to
                // the parser and into the error values.
                val errorString = response.errorBody()?.string()
                // Error bodies are expected to carry a JSON "message" field
                var element: JsonElement? = null
                // A body that is not JSON, whose root is not an object, or whose message is not a
                // string throws into the catch, which records the exception and nulls element; an
                // absent message key yields null.
                val message: String? = try {
                    element = JsonParser.parseString(errorString)
                    element?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    element = null
                    null
                }
                when {
                    // Server errors take priority over message inspection and keep both the raw
                    // text and any parsed message.
                    code in 500..599 -> NetworkServiceError.ServerError(errorString, message)
                    message == null -> NetworkServiceError.InvalidResponse(code, errorString, element, null)
                    // Both sides are upper-cased with Locale.ROOT, so for example a 400 reply
                    // whose message starts with the UNAUTHORIZED raw value in any case is reported
                    // as Unauthorized.
                    message.uppercase(Locale.ROOT)
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                        AuthenticationError.Unauthorized
                    else -> NetworkServiceError.InvalidResponse(code, errorString, element, message)
                }
            }
        }
        callback(Result.failure(error))
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // UnknownHostException and SocketTimeoutException get specific connection failures that
        // keep the exception, and every other throwable is wrapped in Failure.
        val error: Throwable = when (t) {
            is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            else -> NetworkServiceError.Failure(t)
        }
        callback(Result.failure(error))
    }
}
