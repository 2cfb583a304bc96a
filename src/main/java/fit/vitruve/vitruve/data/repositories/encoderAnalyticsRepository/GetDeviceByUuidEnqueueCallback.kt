/*
 * Maps the Retrofit outcome of a get-device-by-UUID call onto Result values for one callback. The
 * callback is called exactly once per response or failure. Responses are checked in a fixed order:
 * a 2xx success with a body, then 401 and 408, then a parse of the error body, then 5xx, a missing
 * message, and an unauthorized message prefix. Transport exceptions are sorted by type in
 * onFailure.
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

class GetDeviceByUuidEnqueueCallback(
    private val callback: (Result<EncoderEntity?>) -> Unit
) : Callback<EncoderEntity> {
    // on response
    override fun onResponse(
        call: Call<EncoderEntity>,
        response: Response<EncoderEntity>
    ) {
        // The status code comes from the raw OkHttp response, and the body is read only when
        // Retrofit reports success.
        val emptyErrorCode = response.raw().code
        val responseData = if (response.isSuccessful) response.body() else null
        // responses with a result type different than Unit
        if (EncoderEntity::class != Unit::class) {
            // if the response data and response code signal a success
            if (responseData != null && emptyErrorCode in 200..299) {
                // Success needs both a body and a 2xx code. A 204 with no body falls through and
                // ends as InvalidResponse with a null message.
                callback(Result.success(responseData))
                return
            }
        } else {
            if (emptyErrorCode in 200..299) {
                callback(Result.success(Unit as EncoderEntity))
                return
            }
        }
        // 401 and 408 are answered before the error body is touched, so their bodies are never
        // read.
        when (emptyErrorCode) {
            401 -> {
                val error = AuthenticationError.Unauthorized
                callback(Result.failure<EncoderEntity>(error))
                return
            }
            408 -> {
                val error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                callback(Result.failure<EncoderEntity>(error))
                return
            }
        }
        val errorBody = response.errorBody()
        // The body stream can be read only once, so the raw text is kept and reused for both the
        // parse and the error values.
        val rawErrorBody = errorBody?.string()
        var errorMessage: String?
        var errorData: JsonElement?
        try {
            // Body text that is not a JSON object, or has no string "message" field, yields a null
            // message. Parse exceptions are recorded in Crashlytics rather than thrown.
            errorData = JsonParser.parseString(rawErrorBody)
            errorMessage = errorData?.asJsonObject?.get("message")?.asString
        } catch (error: Throwable) {
            errorMessage = null
            errorData = null
            Firebase.crashlytics.recordException(error)
        }
        // Server errors keep whatever message was found, even a null one.
        if (emptyErrorCode in 500..599) {
            val error = NetworkServiceError.ServerError(rawErrorBody, errorMessage)
            callback(Result.failure<EncoderEntity>(error))
            return
        }
        // With no message, the status code, raw body and any parsed JSON are passed on unchanged.
        if (errorMessage == null) {
            val error = NetworkServiceError.InvalidResponse(
                emptyErrorCode,
                rawErrorBody,
                errorData,
                null
            )
            callback(Result.failure<EncoderEntity>(error))
            return
        }

        // The prefix match ignores case, so a 403 whose message starts with the UNAUTHORIZED text
        // in any letter case becomes AuthenticationError.Unauthorized.
        if (errorMessage
                .uppercase(Locale.ROOT)
                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
        ) {
            val error = AuthenticationError.Unauthorized
            callback(Result.failure<EncoderEntity>(error))
            return
        }
        // Example: a 404 with body {"message":"Not found"} arrives here as InvalidResponse(404,
        // raw body, parsed object, "Not found").
        val error = NetworkServiceError.InvalidResponse(
            emptyErrorCode,
            rawErrorBody,
            errorData,
            errorMessage
        )
        callback(Result.failure<EncoderEntity>(error))
    }

    // on failure
    override fun onFailure(call: Call<EncoderEntity>, error: Throwable) {
        // DNS failures and socket timeouts get dedicated connection errors; every other throwable
        // is wrapped as NetworkServiceError.Failure.
        when (error) {
            is UnknownHostException -> {
                val mappedError = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(
                        error
                    )
                )
                callback(Result.failure<EncoderEntity>(mappedError))
            }

            is SocketTimeoutException -> {
                val mappedError = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(error))
                callback(Result.failure<EncoderEntity>(mappedError))
            }

            else -> {
                val mappedError = NetworkServiceError.Failure(error)
                callback(Result.failure<EncoderEntity>(mappedError))
            }
        }
    }
}
