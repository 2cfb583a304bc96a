/*
 * Converts a Retrofit `EncoderEntity` response into a `Result` for a single callback. It first
 * checks status codes (401, 408, 5xx) and then the JSON `message` field of the error body. The
 * mapping matches the one in `CreateDeviceAfterTokenRefresh`, written here with early returns.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every path through `onResponse` and `onFailure` calls `callback` exactly once.
 */
class SaveEncoderCallback (private val  callback: (Result<EncoderEntity>) -> Unit): Callback<EncoderEntity> {
    override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
        val httpStatusCode = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        // A Unit response type succeeds on any 2xx status
        if (EncoderEntity::class.java == Unit::class.java && httpStatusCode in 200..299) {
            callback(Result.success(Unit as EncoderEntity))
            return
        }


        // A 2xx with a null body is treated as an error, not as a success.
        if (httpStatusCode !in 200..299 || body == null) {
            if(httpStatusCode == 401){
                val error = AuthenticationError.Unauthorized
                callback(Result.failure(error))
                return
            }
            if(httpStatusCode == 408){
                val error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                callback(Result.failure(error))
                return
            }
            // The error body is read once here and reused in all of the errors below.
            val responseString = response.errorBody()?.string()
            var json : JsonElement? = null
            var serverError: String? = null
            try {
                // A null or unparsable body, or a non-object JSON value, ends in the catch with
                // both values null.
                json = JsonParser.parseString(responseString)
                serverError = json?.asJsonObject?.get("message")?.asString
            } catch (error: Throwable) {
                Firebase.crashlytics.recordException(error)
                json = null
                serverError = null
            }


            // A 5xx is reported as `ServerError` before any message matching, even if the message
            // would otherwise map to something else.
            if(httpStatusCode in 500..599){
                val error = NetworkServiceError.ServerError(responseString, serverError)
                callback(Result.failure(error))
                return
            }

            // If there is no parsed message, the status, raw text and JSON are kept in
            // `InvalidResponse`.
            if(serverError == null){
                val error = NetworkServiceError.InvalidResponse(httpStatusCode, responseString, json, null)
                callback(Result.failure(error))
                return
            }

            // This matches any message starting with the unauthorized text, ignoring case, on any
            // remaining status code.
            if(serverError.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))){
                val error = AuthenticationError.Unauthorized
                callback(Result.failure(error))
                return
            }

            // The uppercased message is compared with `rawValue` as-is, so only an exact match
            // produces the duplicate-UUID error.
            val error = when(serverError.uppercase(Locale.ROOT)){
                ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue -> DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                else -> null
            }

           if(error != null){
               callback(Result.failure(error))
               return
           }

            val invalidResponseError = NetworkServiceError.InvalidResponse(httpStatusCode, responseString, json, serverError)
            callback(Result.failure(invalidResponseError))
            return
        }

        // This is only reached with a 2xx status and a non-null body.
        callback(Result.success(body))
    }

    /**
     * The exception type is mapped to a connection error where it is known, and otherwise wrapped
     * as a generic `Failure`.
     */
    override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
        if(t is UnknownHostException){
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            callback(Result.failure(error))
        }
        else if(t is SocketTimeoutException){
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            callback(Result.failure(error))
        }else{
            val  error = NetworkServiceError.Failure(t)
            callback(Result.failure(error))
        }
    }
}
