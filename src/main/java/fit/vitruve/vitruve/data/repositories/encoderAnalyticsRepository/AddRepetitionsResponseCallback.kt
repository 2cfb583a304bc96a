/*
 * Turns the outcome of an asynchronous Retrofit call into a Result for the stored callback. A 2xx
 * reply with a body succeeds. Other replies are classified by status code and, where needed, by a
 * JSON "message" read from the error body. Transport failures are mapped by exception type. Each
 * path through onResponse or onFailure invokes the callback exactly once.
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

internal class AddRepetitionsResponseCallback(
    private val callback: (Result<ResponseBody>) -> Unit
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val code = response.code()
        // isSuccessful already means a 2xx code, so the body is only read then; a 2xx reply with
        // no body is not a success and falls through to the error mapping below.
        val body = if (response.isSuccessful) response.body() else null
        if (body != null && code in 200..299) {
            callback(Result.success(body))
            return
        }
        val error: Throwable = when (code) {
            401 -> AuthenticationError.Unauthorized
            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            else -> {
                // string() consumes the error body, so it is read once here and the same text is
                // reused for parsing and for the error values.
                val errorString = response.errorBody()?.string()
                // Error bodies are expected to carry a JSON "message" field
                var element: JsonElement? = null
                // Non-JSON text, a non-object root or a non-string message throws into the catch,
                // which records the exception and clears element; a missing message key just
                // yields null without throwing.
                val message: String? = try {
                    element = JsonParser.parseString(errorString)
                    element?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    element = null
                    null
                }
                when {
                    // 5xx is tested first, so a server error keeps its raw text and parsed message
                    // whatever that message says.
                    code in 500..599 -> NetworkServiceError.ServerError(errorString, message)
                    message == null -> NetworkServiceError.InvalidResponse(code, errorString, element, null)
                    // Case-insensitive prefix match: for example a 400 reply whose message begins
                    // with the UNAUTHORIZED raw value is reported like a 401.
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
        // A socket timeout maps to the same Timeout failure as an HTTP 408 but carries the
        // exception, and anything unrecognised is wrapped in Failure.
        val error: Throwable = when (t) {
            is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            else -> NetworkServiceError.Failure(t)
        }
        callback(Result.failure(error))
    }
}
