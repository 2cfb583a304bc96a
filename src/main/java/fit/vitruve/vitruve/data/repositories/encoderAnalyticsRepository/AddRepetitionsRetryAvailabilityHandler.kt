/*
 * Sends a prepared addRepetitions call once a backend availability check has answered, and reports
 * the outcome through one callback. An unavailable backend fails at once with
 * BackendServerUnreachable, and the call is never enqueued. Otherwise the call is enqueued, and
 * its status or transport exception is mapped with the same rules as
 * AddRepetitionsAfterTokenRefresh. A 2xx with a body succeeds; 401 and unauthorized-prefixed
 * messages become Unauthorized; 408 and socket timeouts become Timeout; 5xx becomes ServerError;
 * everything else becomes InvalidResponse.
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
 * Used as the availability listener. The call must not have been executed or enqueued before,
 * because a Retrofit Call runs only once and a second enqueue throws.
 */
class AddRepetitionsRetryAvailabilityHandler(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
        } else {
            // Retrofit delivers onResponse or onFailure asynchronously, so callback runs after
            // invoke has returned.
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    val status = response.raw().code
                    val body: ResponseBody? =
                        if (response.isSuccessful) response.body() else null
                    // Success needs both a 2xx status and a non-null body. A 204 with no body
                    // falls through and becomes InvalidResponse(204, null, null, null).
                    val result: Result<ResponseBody> =
                        if (ResponseBody::class == Unit::class && status in 200 until 300) {
                            // Unit-typed calls succeed on any 2xx status without a body
                            Result.success(Unit as ResponseBody)
                        } else if (body != null && status in 200 until 300) {
                            Result.success(body)
                        } else {
                            when (status) {
                                401 -> Result.failure(AuthenticationError.Unauthorized)
                                // No exception exists for a 408 status, so Timeout carries null
                                // here, while onFailure passes the SocketTimeoutException.
                                408 -> Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(
                                            null
                                        )
                                    )
                                )
                                else -> {
                                    // The error body is read into a string once, then reused for
                                    // parsing and for the raw text in ServerError and
                                    // InvalidResponse.
                                    val errorBody = response.errorBody()?.string()
                                    var errorJson: JsonElement? = null
                                    // A missing, malformed or non-object body makes parsing or
                                    // asJsonObject throw. The throw is recorded, and errorJson and
                                    // errorMessage are both left null. For example, a 502 with an
                                    // HTML page still yields ServerError with its raw text and a
                                    // null message.
                                    val errorMessage = try {
                                        errorJson = JsonParser.parseString(errorBody)
                                        errorJson?.asJsonObject?.get("message")?.asString
                                    } catch (e: Throwable) {
                                        Firebase.crashlytics.recordException(e)
                                        errorJson = null
                                        null
                                    }
                                    // Any 5xx becomes ServerError regardless of the message. Other
                                    // statuses, such as 403 or 422, are checked for the
                                    // unauthorized prefix first.
                                    when (status) {
                                        in 500 until 600 -> Result.failure(
                                            NetworkServiceError.ServerError(
                                                errorBody,
                                                errorMessage
                                            )
                                        )
                                        else -> errorMessage
                                            ?.takeIf {
                                                // Locale.ROOT makes the case-insensitive comparison
                                                // independent of device language. Any message
                                                // starting with the UNAUTHORIZED raw value maps to
                                                // Unauthorized whatever the status.
                                                it.uppercase(Locale.ROOT).startsWith(
                                                    ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                                        Locale.ROOT
                                                    )
                                                )
                                            }
                                            ?.let {
                                                Result.failure(AuthenticationError.Unauthorized)
                                            }
                                            ?: Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    status,
                                                    errorBody,
                                                    errorJson,
                                                    errorMessage
                                                )
                                            )
                                    }
                                }
                            }
                        }
                    callback(result)
                }

                // These failures have no HTTP response. Unresolvable hosts and socket timeouts
                // become specific ConnectionFailures, and every other throwable is wrapped as
                // Failure.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    when (t) {
                        is UnknownHostException ->
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.CannotResolveHost(t)
                                    )
                                )
                            )
                        is SocketTimeoutException ->
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(t)
                                    )
                                )
                            )
                        else ->
                            callback(Result.failure(NetworkServiceError.Failure(t)))
                    }
                }

            })
        }
    }
}
