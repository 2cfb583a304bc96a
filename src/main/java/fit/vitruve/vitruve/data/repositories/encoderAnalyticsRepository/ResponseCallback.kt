/*
 * Maps a Retrofit response or transport failure for an EncoderEntity request into one Result
 * passed to callback. Successful responses with a body become success, and 401 and 408 map
 * straight to authentication and timeout errors. For other codes the error body is read and parsed
 * with Gson for a message field, which decides between ServerError, Unauthorized, a duplicate-UUID
 * DeviceDataError and InvalidResponse. Exceptions reaching onFailure map to connection or generic
 * failures.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeviceDataError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ResponseCallback(private val callback: (Result<EncoderEntity>) -> Unit) : Callback<EncoderEntity> {
    override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
        val code = response.raw().code
        // The body is read only for successful responses, so a 2xx without a body falls through to
        // the error branches below.
        val body = if (response.isSuccessful) response.body() else null
        when {
            EncoderEntity::class == Unit::class && code in 200..299 -> callback(Result.success(Unit as EncoderEntity))
            body != null && code in 200..299 -> callback(Result.success(body))
            code == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
            code == 408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            else -> {
                // The error body is read into a string once and reused, both for parsing and for
                // the errors that carry it.
                val errorBody = response.errorBody()?.string()
                var jsonObject: JsonElement?
                // A body that is not a JSON object with a readable message leaves both values null
                val message: String? = try {
                    // A body such as [1] parses but is not an object, so asJsonObject throws. The
                    // catch then nulls jsonObject and message and records the exception to
                    // Crashlytics.
                    jsonObject = JsonParser.parseString(errorBody)
                    jsonObject?.asJsonObject?.get("message")?.asString
                } catch (t: Throwable) {
                    Firebase.crashlytics.recordException(t)
                    jsonObject = null
                    null
                }

                when {
                    // Any 5xx becomes ServerError before the message is considered, so a 503 that
                    // carries a message still yields ServerError.
                    code in 500..599 -> callback(Result.failure(NetworkServiceError.ServerError(errorBody, message)))
                    message == null -> callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, jsonObject, null)))
                    // This is a prefix match ignoring case, so a message that continues past the
                    // unauthorized text still maps to Unauthorized.
                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> callback(
                        Result.failure(
                            AuthenticationError.Unauthorized))
                    else -> callback(
                        Result.failure(
                            when (message.uppercase()) {
                                ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue -> DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                                else -> null
                            }
                                       ?: NetworkServiceError.InvalidResponse(code, errorBody, jsonObject, message)
                        )
                    )
                }
            }
        }
    }

    /**
     * Unknown hosts and socket timeouts get specific connection causes, and every other throwable
     * is wrapped in Failure.
     */
    override fun onFailure(call: Call<EncoderEntity>, throwable: Throwable) {
        when (throwable) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(throwable))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(throwable))))
            else -> callback(Result.failure(NetworkServiceError.Failure(throwable)))
        }
    }
}
