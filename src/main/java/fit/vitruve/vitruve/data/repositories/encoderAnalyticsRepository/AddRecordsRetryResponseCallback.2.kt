/*
 * Converts the outcome of an asynchronous retry of the add-records request into a Kotlin Result
 * and passes it to the stored callback. Replies with an HTTP status are handled in onResponse:
 * only a 2xx carrying a body succeeds. Other replies are classified first by status, then by the
 * error body's JSON "message". Requests that failed before any reply arrived are handled in
 * onFailure, which sorts them by exception type.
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddRecordsRetryResponseCallback(private val callback: (Result<Any>) -> Unit) : Callback<ResponseBody> {

    @Suppress("KotlinConstantConditions")
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The code is read from the raw OkHttp response, so it is available whether or not the
        // reply succeeded.
        val code = response.raw().code
        // An unsuccessful reply never supplies a body here, and a successful one with a null body
        // is handled below as an error.
        val body = if (response.isSuccessful) {
            response.body()
        } else null
        when {
            ResponseBody::class.java == Unit::class.java && code in 200..299 -> {
                @Suppress("UNCHECKED_CAST")
                callback(Result.success(Unit as ResponseBody))
            }
            body != null && code in 200..299 -> {
                callback(Result.success(body))
            }
            else -> {
                val result: Result<ResponseBody> = when (code) {
                    // An HTTP 401 becomes Unauthorized without reading the error body.
                    401 -> Result.failure<ResponseBody>(AuthenticationError.Unauthorized)
                    // No exception exists for an HTTP 408, so Timeout is built with a null cause.
                    408 -> Result.failure<ResponseBody>(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                    )
                    else -> {
                        // This consumes the error body stream, and the resulting string is shared
                        // by all the errors constructed below. It is null if no error body was
                        // sent.
                        val errorBody = response.errorBody()?.string()
                        var jsonErrorBody: JsonElement? = null
                        // A failure while parsing or reading the message drops both values
                        val errorMessage = try {
                            jsonErrorBody = JsonParser.parseString(errorBody)
                            // For {"message":"x"}, the result is "x". A missing message field
                            // gives null, and a body that is not a JSON object throws into the
                            // catch.
                            jsonErrorBody?.asJsonObject?.get("message")?.asString
                        } catch (t: Throwable) {
                            Firebase.crashlytics.recordException(t)
                            // A successful parse followed by a failed lookup would otherwise leave
                            // the parsed element set.
                            jsonErrorBody = null
                            null
                        }
                        when {
                            (500..599).contains(code) -> Result.failure(
                                NetworkServiceError.ServerError(
                                    errorBody,
                                    errorMessage
                                )
                            )
                            // Because 5xx codes are tested first, a server error is never turned
                            // into Unauthorized by its message. A reply without a message keeps
                            // its code, raw text and parsed JSON in InvalidResponse.
                            errorMessage == null -> Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    errorBody,
                                    jsonErrorBody,
                                    null
                                )
                            )
                            // A message that starts with the raw value of
                            // ErrorMessage.UNAUTHORIZED, compared without regard to letter case,
                            // is handled like a 401 status.
                            errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(
                                AuthenticationError.Unauthorized
                            )
                            else -> Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    errorBody,
                                    jsonErrorBody,
                                    errorMessage
                                )
                            )
                        }
                    }
                }
                // All the failure branches report through this single call.
                callback(result)
            }
        }
    }

    /**
     * Called when there is no HTTP reply. An unknown host and a socket timeout become
     * ConnectionFailure cases that carry the exception, and any other throwable becomes
     * NetworkServiceError.Failure.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(
                Result.failure<ResponseBody>(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(
                            t
                        )
                    )
                )
            )
            is SocketTimeoutException -> callback(
                Result.failure<ResponseBody>(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(
                            t
                        )
                    )
                )
            )
            else -> callback(Result.failure<ResponseBody>(NetworkServiceError.Failure(t)))
        }
    }
}
