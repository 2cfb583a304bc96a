/*
 * Turns the add-records Retrofit outcome into one Result passed to the callback. onResponse
 * accepts a 2xx response with a body as success and maps 401 and 408 to fixed errors. For any
 * other code it parses the error body as JSON and uses its message field to choose a server,
 * authentication or invalid-response error. onFailure sorts transport exceptions by type.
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

import kotlin.reflect.KClass

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddRecordsResponseCallback(
    private val callback: (Result<ResponseBody>) -> Unit
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
        if (ResponseBody::class as KClass<*> == Unit::class && code in 200..299) {
            callback(Result.success(Unit as ResponseBody))
            return
        } else if (body != null && code in 200..299) {
            callback(Result.success(body))
            return
        }
        // Only responses that did not return a success above reach this point.
        when (code) {
            401 -> {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }

            408 -> {
                // An HTTP 408 has no exception to carry, so Timeout gets null, while onFailure
                // passes the SocketTimeoutException.
                val timeoutError =
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                callback(Result.failure(timeoutError))
                return
            }
            else -> {
                // string() consumes the error body, so the text is read once and reused for
                // parsing and for the error objects.
                val errorBodyString = response.errorBody()?.string()
                // Any parse failure is recorded to Crashlytics and yields null instead of
                // propagating.
                var jsonElement: JsonElement? =
                    try {
                        JsonParser.parseString(errorBodyString)
                    } catch (nonFatal: Throwable) {
                        Firebase.crashlytics.recordException(nonFatal)
                        null
                    }
                val jsonMessage =
                    try {
                        // Gson throws if the element is not a JSON object or message cannot be
                        // read as a string; a missing key gives null.
                        jsonElement?.asJsonObject?.get("message")?.asString
                    } catch (nonFatal: Throwable) {
                        Firebase.crashlytics.recordException(nonFatal)
                        // Clearing jsonElement means that a body of an unexpected JSON shape
                        // reaches InvalidResponse without an element.
                        jsonElement = null
                        null
                    }

                // For example, 503 with {"message":"down"} becomes ServerError(body text, "down"),
                // and 5xx codes skip the unauthorized check.
                if (code in 500..599) {
                    val serverError = NetworkServiceError.ServerError(
                        errorBodyString,
                        jsonMessage
                    )
                    callback(Result.failure(serverError))
                } else {
                    // For example, 404 with {"error":"x"} has no message and becomes
                    // InvalidResponse(404, body text, element, null).
                    if (jsonMessage == null) {
                        val invalidResponse =
                            NetworkServiceError
                                .InvalidResponse(code, errorBodyString, jsonElement, null)

                        callback(Result.failure(invalidResponse))
                    } else if (jsonMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                    ) {
                        // Both sides are uppercased, so any message that starts with the
                        // UNAUTHORIZED raw value, in any casing, is treated like a 401.
                        callback(Result.failure(AuthenticationError.Unauthorized))
                    } else {
                        val invalidResponse =
                            NetworkServiceError.InvalidResponse(
                                code,
                                errorBodyString,
                                jsonElement,
                                jsonMessage
                            )
                        callback(Result.failure(invalidResponse))
                    }
                    return
                }
            }
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Checks run in this order: host resolution failure, socket timeout, then any other
        // throwable wrapped as Failure.
        if (t is UnknownHostException) {
            val resolutionError =
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            callback(Result.failure(resolutionError))
        } else if (t is SocketTimeoutException) {
            val timeoutError =
                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            callback(Result.failure(timeoutError))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
