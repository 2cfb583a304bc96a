/*
 * Turns the outcome of a training-deletion request into a Result<Unit> for the caller's callback.
 * The handler receives the backend availability flag. When that flag is false it fails at once;
 * otherwise it enqueues the Retrofit call. A 2xx status becomes success, and 401 and 408 map to
 * fixed errors. Other statuses have their error body parsed as JSON for a "message" field and
 * become server, invalid-response or unauthorized failures, while transport exceptions are mapped
 * by type. Every path calls the callback once.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements (Boolean) -> Unit so an instance can be handed directly to an availability check as
 * its listener.
 */
internal class DeleteTrainingAvailabilityHandler constructor(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
): (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(object : Callback<Unit> {
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                // The status is taken from the raw response so it is known even when there is no
                // body.
                val code = response.raw().code
                val body = if (response.isSuccessful) response.body() else null

                // The class test compares Unit with itself, so only the status decides here: e.g.
                // 204 with an empty body gives Result.success(Unit).
                val result = if (Unit::class == Unit::class && code in 200..299) {
                    Result.success(Unit)
                } else if (body == null || code !in 200..299) {
                    // Every non-2xx status reaches this when. Each branch calls the callback
                    // itself and returns, so the result value is only built on success.
                    when (code) {
                        // A 401 becomes Unauthorized without reading the body.
                        HTTP_UNAUTHORIZED -> {
                            callback(Result.failure(AuthenticationError.Unauthorized))
                            return
                        }

                        // A 408 becomes a Timeout with no cause, since no exception exists here.
                        HTTP_CLIENT_TIMEOUT -> {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                            return
                        }

                        else -> {
                            // The body is read into a string once, because the underlying stream
                            // cannot be read a second time.
                            val errorBody = response.errorBody()?.string()
                            // If parsing fails or the JSON is not an object, both values are null.
                            // For {"error":"x"}, fieldErrors holds the parsed tree and message is
                            // null.
                            val (fieldErrors, message) = try {
                                val json = JsonParser.parseString(errorBody)
                                json to json?.asJsonObject?.get("message")?.asString
                            } catch (throwable: Throwable) {
                                Firebase.crashlytics.recordException(throwable)
                                null to null
                            }

                            // This check runs before the message check, so a 503 with a non-JSON
                            // body still yields ServerError, with a null message.
                            if (code in 500..599) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ServerError(
                                            errorBody,
                                            message
                                        )
                                    )
                                )
                                return
                            }

                            // A non-5xx status without a readable message keeps the status, the
                            // raw body and any parsed JSON for the caller.
                            if (message == null) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBody,
                                            fieldErrors,
                                            null
                                        )
                                    )
                                )
                                return
                            }

                            // A message starting with the unauthorized marker is treated as an authentication error
                            if (!message.uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                            ) {
                                // Upper-casing both sides makes the marker comparison
                                // case-insensitive.
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBody,
                                            fieldErrors,
                                            message
                                        )
                                    )
                                )
                                return
                            }
                            // Any non-5xx status whose message starts with the marker is reported
                            // the same way as a 401.
                            callback(Result.failure(AuthenticationError.Unauthorized))
                        }
                    }
                    // This return keeps the final callback(result) from firing a second time after
                    // a failure has been reported.
                    return
                } else Result.success(body)

                callback(result)
            }

            // Runs when no HTTP response arrived at all, so there is no status or body to inspect.
            override fun onFailure(call: Call<Unit>, t: Throwable) {
                // A DNS failure and a socket timeout get specific connection errors; any other
                // throwable is wrapped as a generic Failure.
                when (t) {
                    is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                    is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                    else -> {
                        callback(Result.failure(NetworkServiceError.Failure(t)))
                    }
                }
            }
        })
    }
}
