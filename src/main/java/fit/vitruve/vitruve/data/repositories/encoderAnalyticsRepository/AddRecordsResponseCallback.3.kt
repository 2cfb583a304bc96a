/*
 * Turns the outcome of an enqueued Retrofit call into a Kotlin Result delivered to one callback. A
 * 2xx response with a non-null body becomes success. Any other response is mapped to an
 * authentication or network error by its status code and by the "message" field of its JSON error
 * body. Transport exceptions that never produced a response are mapped by their type in onFailure.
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

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AddRecordsResponseCallback(
    private val callback: (Result<ResponseBody>) -> Unit
): Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val code = response.raw().code
        // The body is read only for successful responses, so a 2xx with a null body still takes
        // the failure branch below and is classified by its code.
        val body = if (response.isSuccessful) response.body() else null

        if (body == null || code !in 200..299) {
            // 401 and 408 are decided by the code alone, without reading or parsing the error
            // body.
            val throwable: Throwable = when (code) {
                HttpURLConnection.HTTP_UNAUTHORIZED ->
                    AuthenticationError.Unauthorized
                HttpURLConnection.HTTP_CLIENT_TIMEOUT ->
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> {
                    val rawErrorBody = response.errorBody()?.string()
                    // Any parsing failure drops both the parsed body and the message
                    val (errorBody: JsonElement?, errorMessage: String?) = try {
                        val element = JsonParser.parseString(rawErrorBody)
                        // For an error body like {"message":"x"}, errorMessage is "x". A body that
                        // is not a JSON object makes asJsonObject throw, which lands in the catch.
                        element to element?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        null to null
                    }

                    when {
                        // Server error
                        code in 500..599 ->
                            NetworkServiceError.ServerError(rawErrorBody, errorMessage)
                        // Server returned no error message
                        errorMessage == null ->
                            NetworkServiceError.InvalidResponse(code, rawErrorBody, errorBody, null)
                        // Server returned the UNAUTHORIZED error message
                        errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                            AuthenticationError.Unauthorized
                        // Unknown error
                        else ->
                            NetworkServiceError.InvalidResponse(code, rawErrorBody, errorBody, errorMessage)
                    }
                }
            }

            callback(Result.failure(throwable))
            return
        }

        // Success

        callback(Result.success(body))
    }

    /**
     * Only exceptions raised before any response arrive here. Unknown host and socket timeout get
     * their own ConnectionFailure kinds, keeping the exception as the cause; anything else is
     * wrapped as a generic Failure.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        when (t) {
            is UnknownHostException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))

            is SocketTimeoutException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))

            else ->
                callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
