/*
 * Maps the outcome of an asynchronous Retrofit request to a Kotlin Result and hands it to the
 * stored callback. onResponse handles requests that got an HTTP reply. A 2xx with a non-null body
 * succeeds with that body. Every other reply becomes a typed error, chosen by status code and,
 * where needed, by the JSON "message" field of the error body. onFailure handles requests that got
 * no reply and classifies the thrown exception.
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

class AddRecordsResponseCallback(private val callback: (Result<Any>) -> Unit) : Callback<ResponseBody> {

    @Suppress("KotlinConstantConditions")
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The status comes from the raw OkHttp response, so it is also present for error replies.
        val code = response.raw().code
        // The body is only taken for successful replies, so a 2xx whose body is null falls through
        // to the error mapping below.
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
                    // A 401 is decided by its status alone, and the error body is not read.
                    401 -> Result.failure<ResponseBody>(AuthenticationError.Unauthorized)
                    // An HTTP 408 comes with no exception, so the Timeout cause is null.
                    408 -> Result.failure<ResponseBody>(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                    )
                    else -> {
                        // The error body stream is read once here, and the same string is reused
                        // for every error built below. It is null when there is no error body.
                        val errorBody = response.errorBody()?.string()
                        var jsonErrorBody: JsonElement? = null
                        // A failure while parsing or reading the message drops both values
                        val errorMessage = try {
                            jsonErrorBody = JsonParser.parseString(errorBody)
                            // Example: the error body {"message":"x"} yields "x". A body with no
                            // message field yields null. A body that is not a JSON object throws
                            // into the catch.
                            jsonErrorBody?.asJsonObject?.get("message")?.asString
                        } catch (t: Throwable) {
                            Firebase.crashlytics.recordException(t)
                            // Parsing can succeed before the message lookup throws, so the parsed
                            // element is cleared here as well.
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
                            // Server errors are matched first, so a 5xx never becomes
                            // Unauthorized, whatever its message says. Without a message, the
                            // reply is kept as InvalidResponse with its code, raw text and parsed
                            // JSON.
                            errorMessage == null -> Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    errorBody,
                                    jsonErrorBody,
                                    null
                                )
                            )
                            // A case-insensitive prefix test: a message that begins with the raw
                            // value of ErrorMessage.UNAUTHORIZED, in any letter case, is treated
                            // the same as a 401.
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
                // Every non-success branch above reports through this one call.
                callback(result)
            }
        }
    }

    /**
     * Runs when no HTTP reply arrived. DNS failures and socket timeouts keep their exception as
     * the cause of a specific ConnectionFailure, and anything else is wrapped in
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
