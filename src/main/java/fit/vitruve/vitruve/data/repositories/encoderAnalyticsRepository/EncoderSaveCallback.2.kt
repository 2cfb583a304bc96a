/*
 * Adapts the Retrofit callback for saving an encoder entity into a single lambda that receives a
 * Result. Transport failures go through onFailure and become connection or generic network errors.
 * Finished responses go through mapResponseToTypedResult, which checks for 2xx success first, then
 * the special status codes, then reads the error body's "message" field to pick an error type.
 * When the error body can't be parsed, the exception is recorded in Crashlytics and the response
 * is handled as if it had no message.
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
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EncoderSaveCallback(private val callback: (Result<EncoderEntity>) -> Unit) :
    Callback<EncoderEntity> {

    override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
        val code = response.raw().code
        // The body is read only on success, so error responses pass null and fall through to error
        // mapping.
        val body = if (response.isSuccessful) response.body() else null
        callback(mapResponseToTypedResult(code, body, response))
    }

    override fun onFailure(call: Call<EncoderEntity>, throwable: Throwable) {
        // DNS failures and socket timeouts become ConnectionError variants; any other throwable is
        // wrapped as a generic Failure.
        when (throwable) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(
                                throwable
                            )
                        )
                    )
                )
            }

            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(throwable))))
            }

            else -> {
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
            }

        }
    }
}

/**
 * Turns a finished response into a result; error responses are mapped to typed errors
 * using the status code and the "message" field of the error body.
 */
internal inline fun <reified T> mapResponseToTypedResult(
    code: Int,
    body: T?,
    response: Response<T>
): Result<T> {
    // Calls without a payload succeed on any 2xx code.
    if (T::class == Unit::class && code in 200..299) {
        // The cast holds because the reified T was just checked to be Unit.
        return Result.success(Unit as T)
    }
    // For a non-Unit T, a 2xx response with a null body is not a success; it falls through to the
    // error mapping below.
    if (body != null && code in 200..299) {
        return Result.success(body)
    }
    val failure: Throwable = when (code) {
        401 -> AuthenticationError.Unauthorized
        408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
        else -> {
            val errorBody: ResponseBody? = response.errorBody()
            // The error body is read once into rawBody, which is reused for parsing and for the
            // error values.
            val rawBody = errorBody?.string()
            var element: JsonElement?
            var message: String?
            try {
                element = JsonParser.parseString(rawBody)
                // JSON that is not an object makes asJsonObject throw, which the catch below
                // handles.
                message = element?.asJsonObject?.get("message")?.asString
            } catch (throwable: Throwable) {
                Firebase.crashlytics.recordException(throwable)
                element = null
                message = null
            }
            when {
                // 5xx codes are checked before the message, so they always become ServerError,
                // even when the message is null.
                code in 500..599 -> NetworkServiceError.ServerError(rawBody, message)
                message == null -> NetworkServiceError.InvalidResponse(code, rawBody, element, null)
                // This is a case-insensitive prefix match, so for example "Unauthorized: token
                // expired" maps to Unauthorized.
                message.uppercase(Locale.ROOT)
                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> AuthenticationError.Unauthorized
                // Only the message is uppercased, so this matches only when the raw value equals
                // that uppercased message exactly.
                message.uppercase(Locale.ROOT) == ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue ->
                    DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                else -> NetworkServiceError.InvalidResponse(code, rawBody, element, message)
            }
        }
    }
    return Result.failure(failure)
}
