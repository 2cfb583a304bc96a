/*
 * Runs a Retrofit call for an EncoderEntity only after a backend availability check, and turns the
 * outcome into a Result for the callback. If the backend is reported unavailable, it fails at once
 * with BackendServerUnreachable and never enqueues the call. Otherwise, the HTTP status, the error
 * body's JSON "message" field and any transport exception decide the outcome. These map to
 * success, authentication failure, timeout, server error or invalid response.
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
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AvailabilityHandler(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val call: Call<EncoderEntity>
) : (Boolean) -> Unit {

    /**
     * Receives the outcome of the availability check; the callback gets one Result for each path
     * taken below.
     */
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(object : Callback<EncoderEntity> {
            override fun onResponse(
                call: Call<EncoderEntity>,
                response: Response<EncoderEntity>
            ) {
                // The status is read from the raw OkHttp response, so it is there even when the
                // body is missing.
                val statusCode = response.raw().code
                // The body is taken only for successful responses; for error statuses the payload
                // comes from errorBody further down.
                val successResult = if (response.isSuccessful) response.body() else null

                // A Unit result type succeeds on any 2xx status, even without a body
                if (EncoderEntity::class == Unit::class && statusCode in 200..299) {
                    callback(Result.success(Unit as EncoderEntity))
                } else if (successResult != null && statusCode in 200..299) {
                    callback(Result.success(successResult))
                } else {
                    callback(
                        when {
                            // A 401 is treated as Unauthorized without reading the error body; a
                            // 408 becomes a Timeout with no cause, because no exception exists
                            // here.
                            statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
                            statusCode == 408 -> Result.failure(NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(null)
                            ))
                            else -> {
                                // The error body is read into a string once and reused, both for
                                // parsing and as the raw payload of the error.
                                val errorResponse = response.errorBody()?.string()
                                var json: JsonElement? = null
                                var message: String? = null
                                // The parse expects a JSON object with a string "message" field.
                                // Any parse or shape failure is recorded in Crashlytics, and both
                                // values are reset, so the error is built with neither.
                                try {
                                    json = JsonParser.parseString(errorResponse)
                                    message = json.asJsonObject["message"]?.asString
                                } catch (e: Throwable) {
                                    Firebase.crashlytics.recordException(e)
                                    json = null
                                    message = null
                                }
                                when {
                                    // Any 5xx becomes ServerError, whether or not a message was
                                    // found.
                                    statusCode in 500..599 -> Result.failure(NetworkServiceError.ServerError(
                                        errorResponse,
                                        message
                                    ))
                                    // Without a message, the error keeps the status, raw body and
                                    // parsed JSON, if any.
                                    message == null -> Result.failure(NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        errorResponse,
                                        json,
                                        null
                                    ))
                                    // The prefix test upper-cases both sides with Locale.ROOT, so
                                    // the device locale cannot change the comparison. A message
                                    // starting with ErrorMessage.UNAUTHORIZED's raw value in any
                                    // letter case falls to the else branch as Unauthorized; any
                                    // other message becomes InvalidResponse carrying it.
                                    !message.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> {
                                        callback(Result.failure(NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorResponse,
                                            json,
                                            message
                                        )))
                                        // The callback has already been invoked in this branch, so
                                        // the return leaves onResponse before the outer callback
                                        // call gets a value.
                                        return
                                    }
                                    else -> Result.failure(AuthenticationError.Unauthorized)
                                }
                            }
                        }
                    )
                }
            }

            // Transport-level failures with no HTTP response: an unknown host and a socket timeout
            // each get their own ConnectionFailure, and anything else is wrapped as a generic
            // Failure.
            override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
                when (t) {
                    is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )))
                    is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )))
                    else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                }
            }
        })
    }
}
