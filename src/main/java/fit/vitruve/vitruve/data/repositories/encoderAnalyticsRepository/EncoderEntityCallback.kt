/*
 * Converts a Retrofit response or transport failure for an encoder entity request into a Result
 * passed to one callback. A 2xx response with a body succeeds, while 401 and 408 map directly to
 * fixed errors. For any other status, the error body is parsed as JSON for a message field, which
 * selects a server, authentication or invalid-response error. Transport exceptions are split into
 * host resolution, timeout and generic failures.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class EncoderEntityCallback(
    private val callback: (Result<EncoderEntity>) -> Unit
) : Callback<EncoderEntity> {
    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
        val statusCode = response.raw().code
        // The body is read only for successful responses, so a non-2xx status never yields
        // success.
        val body = if (response.isSuccessful) response.body() else null
        when {
            EncoderEntity::class == Unit::class && statusCode in 200..299 ->
                callback(Result.success(Unit as EncoderEntity))
            body != null && statusCode in 200..299 -> callback(Result.success(body))
            else -> when (statusCode) {
                401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                else -> {
                    // Null when there is no error body, as for a 2xx response that had no body.
                    val raw = response.errorBody()?.string()
                    var element: JsonElement?
                    var msg: String?
                    try {
                        element = JsonParser.parseString(raw)
                        msg = element?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        // Unparseable, null or non-object JSON lands here. For example, a 200 with
                        // no body makes parseString(null) throw, giving InvalidResponse(200, null,
                        // null, null).
                        Firebase.crashlytics.recordException(e)
                        element = null
                        msg = null
                    }
                    // Any 5xx is a server error whatever the message; for example, 503 gives
                    // ServerError(raw, msg).
                    val error = when (statusCode) {
                        in 500..599 -> NetworkServiceError.ServerError(raw, msg)
                        else -> when {
                            msg == null -> NetworkServiceError.InvalidResponse(statusCode, raw, element, null)
                            // A non-5xx message that starts with the UNAUTHORIZED raw value,
                            // compared ignoring case, is treated like a 401.
                            msg.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                AuthenticationError.Unauthorized
                            else -> NetworkServiceError.InvalidResponse(statusCode, raw, element, msg)
                        }
                    }
                    callback(Result.failure(error))
                }
            }
        }
    }

    /**
     * Retrofit calls this when no HTTP response arrives, and the exception type picks the error.
     */
    override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            )
            is SocketTimeoutException -> callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            )
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
