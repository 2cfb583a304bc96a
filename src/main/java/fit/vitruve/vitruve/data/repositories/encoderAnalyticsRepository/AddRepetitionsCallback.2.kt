/*
 * Converts the outcome of a Retrofit call returning a raw ResponseBody into one Result for the
 * supplied callback. onResponse passes a 2xx response with a non-null body through as success. It
 * classifies anything else as an AuthenticationError or NetworkServiceError, parsing the error
 * body as JSON when the status allows it. onFailure maps transport exceptions to connection
 * errors.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class AddRepetitionsCallback(private val callback: (Result<ResponseBody>) -> Unit) : retrofit2.Callback<ResponseBody> {
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // Checks run in this order: 401, then 408, then any 5xx, then a message starting with the
        // unauthorized marker, else InvalidResponse. So a 503 whose message matches the marker
        // still yields ServerError.
        val getError = { errorCode: Int, errorMessage: String?, errorBodyDecoded: JsonElement?, message: String? ->
            if (errorCode == 401) AuthenticationError.Unauthorized
            else if (errorCode == 408) NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            else if (errorCode in 500..599) NetworkServiceError.ServerError(errorMessage, message)
            else if (message != null) {
                // The comparison ignores case and only checks the prefix, so extra text after the
                // marker still counts as unauthorized.
                if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                    AuthenticationError.Unauthorized
                } else NetworkServiceError.InvalidResponse(errorCode, errorMessage, errorBodyDecoded, message)
            } else {
                NetworkServiceError.InvalidResponse(errorCode, errorMessage, errorBodyDecoded, null)
            }
        }

        val rawCode = response.raw().code
        val responseBody = if (response.isSuccessful) response.body() else null
        if (ResponseBody::class == Unit::class && rawCode in 200..299) {
            callback(Result.success(Unit as Any as ResponseBody))
        } else if (responseBody != null && rawCode in 200..299) {
            callback(Result.success(responseBody))
        } else {
            var errorCode = rawCode
            var errorBodyDecoded: JsonElement? = null
            // A 401 never reads the error body and fails with Unauthorized directly.
            if (errorCode != 401) {
                var message: String? = null
                var errorString: String? = null
                // A timeout is reported without reading the error body
                if (errorCode != 408) {
                    val errorBody = response.errorBody()
                    // string() consumes the body, so the text is read once and reused both for
                    // parsing and as errorMessage.
                    errorString = errorBody?.string()
                    try {
                        // Non-JSON text or a non-object top level throws here; the catch leaves
                        // the decoded body and message null, so only the status code decides the
                        // error type.
                        errorBodyDecoded = JsonParser.parseString(errorString)
                        message = errorBodyDecoded?.asJsonObject?.get("message")?.asString

                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        errorBodyDecoded = null
                        message = null
                    }
                }
                callback(Result.failure(getError(errorCode, errorString, errorBodyDecoded, message)))
            } else {
                callback(Result.failure(AuthenticationError.Unauthorized))
            }

        }
    }


    /**
     * Without an HTTP response, an unresolvable host and a socket timeout get their own
     * ConnectionFailure, and anything else becomes Failure.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        if (t is UnknownHostException) {
            val failure: NetworkServiceError = NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t));
            callback(Result.failure(failure))
        } else if (t is SocketTimeoutException) {
            val failure: NetworkServiceError = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t));
            callback(Result.failure(failure))
        } else {
            val failure: NetworkServiceError = NetworkServiceError.Failure(t)
            callback(Result.failure(failure))
        }
    }
}
