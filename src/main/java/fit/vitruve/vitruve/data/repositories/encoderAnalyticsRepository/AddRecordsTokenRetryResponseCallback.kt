/*
 * Turns the reply to a re-sent add-records call into a Result for the caller. Statuses are tried
 * in order: 2xx with a body, then 401, then 408. A fallback then reads the error body as JSON and
 * sorts on 5xx, a missing message, or a message starting with the unauthorized text. onFailure
 * maps transport exceptions.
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

class AddRecordsTokenRetryResponseCallback(
    private val callback: (Result<ResponseBody>) -> Unit
) : Callback<ResponseBody>
{
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>)
    {
        // Taken from the raw OkHttp response, which carries a code for every reply.
        val statusCode: Int = response.raw().code
        val responseBody: ResponseBody? = if (response.isSuccessful) response.body() else null
        val isVoidResponseType: Boolean = ResponseBody::class == Unit::class
        val result: Result<ResponseBody> = when {
            isVoidResponseType && (statusCode in 200..299) -> Result.success(Unit as ResponseBody)
            // A 2xx without a body, such as 204, falls to the fallback and ends as
            // InvalidResponse(204, null, null, null).
            responseBody != null && (statusCode in 200..299) -> Result.success(responseBody)
            statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
            // A 408 arrives as a normal response, so there is no exception to wrap and Timeout
            // gets null.
            statusCode == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> {
                // Reading the error body consumes it, so it is read once and reused as bodyStr.
                val bodyStr: String? = response.errorBody()?.string()
                var bodyJson: JsonElement? = null
                var message: String? = null

                // A body that is not a JSON object, or a message that is not a string, throws
                // here; the catch logs it and leaves message null.
                try {
                    bodyJson = JsonParser.parseString(bodyStr)
                    message = bodyJson?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    bodyJson = null
                    message = null
                }

                when {
                    // This is checked ahead of the message, so any 5xx is a ServerError whatever
                    // its message says.
                    statusCode in 500..599 -> Result.failure(NetworkServiceError.ServerError(bodyStr, message))
                    message == null -> Result.failure(NetworkServiceError.InvalidResponse(statusCode, bodyStr, bodyJson, null))
                    message.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                        Result.failure(AuthenticationError.Unauthorized)
                    else -> Result.failure(NetworkServiceError.InvalidResponse(statusCode, bodyStr, bodyJson, message))
                }
            }
        }
        callback(result)
    }

    override fun onFailure(
        call: Call<ResponseBody>,
        t: Throwable
    ) {
        when (t) {
            is UnknownHostException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
