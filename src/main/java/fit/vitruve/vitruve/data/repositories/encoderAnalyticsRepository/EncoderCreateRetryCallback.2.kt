/*
 * Turns the Retrofit outcome of a device creation request into exactly one Result for the stored
 * callback. onResponse checks the status code in a fixed order. A 2xx with a body succeeds, and
 * 401 and 408 map straight to errors. Otherwise the error body is parsed for a JSON "message"
 * field, and that message chooses between a server error, an authentication error, a
 * duplicate-device error and a generic invalid response. onFailure maps transport exceptions by
 * their type.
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

// Maps the device creation response to a result for the caller.
internal class EncoderCreateRetryCallback(
    private val callback: (Result<EncoderEntity>) -> Unit
) : Callback<EncoderEntity> {
    override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
        val code = response.raw().code
        // The body is read only for successful responses, so a 2xx with a null body falls past the
        // success check into the error-body handling below.
        val data = if (response.isSuccessful) response.body() else null
        if (EncoderEntity::class == Unit::class && code in 200..299) {
            return callback(Result.success(Unit as EncoderEntity))
        }
        // For example, a 201 with a body succeeds, while a 201 with an empty body carries on
        // through the checks below.
        if (data != null && code in (200..299)) {
            return callback(Result.success(data))
        }
        if (code == 401) {
            return callback(Result.failure(AuthenticationError.Unauthorized))
        }
        if (code == 408) {
            return callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(null))))
        }
        // string() consumes the error body, so it is read once here and reused for both parsing
        // and the error values.
        val errorBody = response.errorBody()?.string()

        var json: JsonElement? = null
        var errorMessage: String? = null
        // A body that is not JSON, or not a JSON object, throws here. The exception is sent to
        // Crashlytics, and json and errorMessage stay null, so a non-JSON body still ends in a
        // failure.
        try {
            json = JsonParser.parseString(errorBody)
            errorMessage =
                json?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            json = null
        }
        // Server errors are checked after parsing so that they carry the raw body and any message
        // found.
        if (code in 500..599) {
            return callback(Result.failure(NetworkServiceError.ServerError(
                raw = errorBody, message = errorMessage)))
        }

        // With no message, for example a 404 with a plain-text body, the result is InvalidResponse
        // with a null message.
        if (errorMessage == null) {
            return callback(Result.failure(
                NetworkServiceError.InvalidResponse(
                    code = code,
                    rawData = errorBody,
                    json = json,
                    null
                )))
        }

        // This is a case-insensitive prefix match, so any message that begins with the
        // unauthorized text is treated like a 401.
        if (errorMessage.uppercase().startsWith(
                ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
            return callback(Result.failure(AuthenticationError.Unauthorized))
        }
        val specificError: Throwable? =
            when (errorMessage.uppercase()) {
                ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue -> DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                else -> null
            }

        specificError?.let {
            return callback(Result.failure(it))
        }

        // Any other message is passed on unchanged inside InvalidResponse, together with the code,
        // the raw body and the parsed JSON.
        return callback(Result.failure(
            NetworkServiceError.InvalidResponse(
                code = code,
                rawData = errorBody,
                json = json,
                errorMessage = errorMessage)))
    }
    override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
