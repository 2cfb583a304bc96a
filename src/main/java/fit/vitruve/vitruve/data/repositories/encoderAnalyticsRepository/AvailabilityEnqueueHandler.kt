/*
 * Sends a prebuilt request once backend availability is known, and reports the Retrofit outcome to
 * one callback as a Result<ResponseBody>. The handler is passed in as the availability listener:
 * false fails immediately, and true enqueues the call. The response or transport failure is then
 * classified by status code and exception type. Success carries the body; every other outcome
 * becomes a NetworkServiceError or AuthenticationError.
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

/**
 * A Retrofit Call can be executed only once, so each handler serves a single request.
 */
class AvailabilityEnqueueHandler(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // Every status, successful or not, is classified by the raw HTTP code.
                    val statusCode = response.raw().code
                    // For a non-2xx response Retrofit leaves body() empty, so error detail comes
                    // from errorBody() further down.
                    val body = if (response.isSuccessful) response.body() else null

                    val result = when {
                        ResponseBody::class == Unit::class && statusCode in 200..299 -> {
                            Result.success(Unit as ResponseBody)
                        }

                        // For example, a 200 with a body succeeds here. A 204 arrives with a null
                        // body and misses this branch; with no error body it ends as
                        // InvalidResponse(204, null, null, null).
                        body != null && statusCode in 200..299 -> {
                            Result.success(body)
                        }

                        else -> when (statusCode) {
                            // 401 and 408 are decided from the code alone, before the error body
                            // is read.
                            401 -> Result.failure(
                                AuthenticationError.Unauthorized
                            )

                            // The cause is null because no exception accompanies an HTTP 408,
                            // unlike the SocketTimeoutException path in onFailure.
                            408 -> Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.Timeout(null)
                                )
                            )

                            else -> {
                                // The error body can be read only once; this text is what every
                                // error below carries.
                                val errorBodyString = response.errorBody()?.string()

                                // Both the parsed body and its message are dropped if any step fails
                                var json: JsonElement? = null
                                val message =
                                    try {
                                        json = JsonParser.parseString(errorBodyString)
                                        // A body without a "message" key keeps json but leaves
                                        // message null. A non-object body or a non-string message
                                        // throws and resets both.
                                        json?.asJsonObject?.get("message")?.asString
                                    } catch (e: Throwable) {
                                        Firebase.crashlytics.recordException(e)
                                        json = null
                                        null
                                    }

                                when {
                                    // This is checked first, so a 5xx never becomes an
                                    // authentication error, even when its message would match.
                                    statusCode in 500..599 -> Result.failure(
                                        NetworkServiceError.ServerError(
                                            errorBodyString,
                                            message
                                        )
                                    )

                                    message == null -> Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorBodyString,
                                            json,
                                            null
                                        )
                                    )

                                    // For example, a 400 whose message starts with
                                    // ErrorMessage.UNAUTHORIZED's raw value, ignoring case,
                                    // becomes Unauthorized. A 400 with message "Invalid id"
                                    // becomes InvalidResponse carrying that message.
                                    !message.uppercase()
                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorBodyString,
                                            json,
                                            message
                                        )
                                    )

                                    else -> Result.failure(AuthenticationError.Unauthorized)
                                }
                            }
                        }
                    }

                    callback(result)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // This handles transport errors that have no HTTP response. Only
                    // UnknownHostException and SocketTimeoutException get specific
                    // ConnectionFailure kinds; anything else is wrapped as a generic Failure.
                    when (t) {
                        is UnknownHostException -> {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.CannotResolveHost(t)
                                    )
                                )
                            )
                        }

                        is SocketTimeoutException -> {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(t)
                                    )
                                )
                            )
                        }

                        else -> {
                            callback(Result.failure(NetworkServiceError.Failure(t)))
                        }
                    }
                }

            })
        }
    }
}
