/*
 * Turns the outcome of a Retrofit call into a Result passed to a single callback. On a response,
 * onResponse uses the HTTP status and body to pick success with the body, or a failure typed by
 * status and by the "message" field of the JSON error body. On a transport failure, onFailure
 * picks a failure by the exception's type. Each path ends in exactly one callback invocation.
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
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Called once Retrofit calls the API asynchronously. Will call the [callback] with the proper
 * result of mapping the response.
 */
@Suppress("UNCHECKED_CAST")
internal class AddRepetitionsEnqueueCallback(
    private val callback: (Result<Any?>) -> Unit,
) : Callback<ResponseBody> {
    /**
     * Outputs the result of the API call given to Retrofit into the
     * [DefaultEncoderAnalyticsRepository.addRepetitions] call.
     * If a failure is detected, sends it with the [callback].
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>,
    ) {
        // The whole when expression is evaluated inside with(response) and its value is delivered
        // in one callback call.
        callback(
            with(response) {
                val responseCode = raw().code
                // Retrofit only gives a body for successful responses, so any non-2xx response
                // leaves data null here.
                val data = if (isSuccessful) body() else null

                when {
                    ResponseBody::class.java == Unit::class.java && responseCode in 200..299 -> {
                        @Suppress("CAST_NEVER_SUCCEEDS")
                        Result.success(Unit as ResponseBody)
                    }
                    // A 2xx response whose body is null also lands in this failure branch, not
                    // only error statuses.
                    data == null || responseCode !in 200..299 -> {
                        Result.failure(
                            when (responseCode) {
                                // Unauthorized error
                                401 -> AuthenticationError.Unauthorized

                                // Request timeout
                                408 -> NetworkServiceError.ConnectionError(
                                    ConnectionFailure.Timeout(null),
                                )
                                else -> {
                                    // The error body is read once into a string and reused below
                                    // for both parsing and the error payload.
                                    val errorString = response.errorBody()?.string()
                                    var errorObject: JsonElement? = null
                                    // The message comes from a top-level "message" field. Any
                                    // exception from reading, parsing, casting to an object or
                                    // reading the field is caught, and the message becomes null.
                                    val message: String? = try {
                                        errorObject = JsonParser.parseString(errorString)
                                        errorObject?.asJsonObject?.get("message")?.asString
                                    } catch (error: Throwable) {
                                        Firebase.crashlytics.recordException(error)
                                        // If parsing succeeded but a later step threw, for example
                                        // because the body was a JSON array, this clears the
                                        // half-parsed element so it is not attached to the error.
                                        errorObject = null
                                        null
                                    }

                                    when {
                                        // 5xx statuses become ServerError whatever the message is.
                                        // For example, a 503 with a "message" field is never
                                        // checked for the unauthorized prefix.
                                        responseCode in 500..599 -> {
                                            NetworkServiceError.ServerError(
                                                errorString, message,
                                            )
                                        }
                                        // A non-5xx error without a readable message keeps the raw
                                        // string and any parsed JSON.
                                        message == null -> {
                                            NetworkServiceError.InvalidResponse(
                                                responseCode, errorString, errorObject, null,
                                            )
                                        }
                                        // The prefix match ignores case and uses Locale.ROOT, so
                                        // the result does not depend on the device's locale.
                                        message.uppercase(Locale.ROOT).startsWith(
                                            ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT),
                                        ) -> {
                                            AuthenticationError.Unauthorized
                                        }
                                        else -> {
                                            // This returns from the with block directly, giving
                                            // the same Result the outer failure wrapping would
                                            // give.
                                            return@with Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    responseCode, errorString, errorObject, message,
                                                ),
                                            )
                                        }
                                    }
                                }
                            },
                        )
                    }
                    else -> Result.success(data)
                }
            },
        )
    }

    /**
     * Callback for when Retrofit fails during the API call.
     * Instead of returning the result, automatically handle the failure with the provided [callback].
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The timeout here keeps the exception as its cause, unlike the 408 case above, which
        // passes null.
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t),
                        ),
                    ),
                )
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
