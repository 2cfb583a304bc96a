/*
 * Sends a prepared Retrofit call only when the backend is reported available, and turns its
 * outcome into a Result<Unit> for the callback. An unavailable backend fails at once with
 * BackendServerUnreachable and no request is made. A received response is classified first by
 * status code. Error statuses other than 401 and 408 are then classified by the JSON "message"
 * field of the error body. Transport failures that produce no response are mapped by exception
 * type.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.MigrationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class EnqueueIfAvailable(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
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
            // enqueue is asynchronous, so the callback runs later from Retrofit's callback
            // executor, not within this invoke.
            call.enqueue(object : Callback<Unit> {
                override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                    // Every branch keys off this raw status; the body is read only when the
                    // response counts as successful.
                    val statusCode = response.raw().code
                    val res = response.takeIf { it.isSuccessful }?.body()
                    // Unit responses succeed on any 2xx status, even without a body
                    val isUnitResponse = Unit::class == Unit::class
                    callback(
                        when {
                            isUnitResponse && statusCode in 200..299 -> Result.success(Unit)
                            res != null && statusCode in 200..299 -> Result.success(res)
                            // 401 and 408 are mapped before the error body is touched, so their
                            // bodies are never read or parsed.
                            statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
                            // Unlike the SocketTimeoutException path in onFailure, this timeout
                            // carries no cause.
                            statusCode == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                            else -> {
                                // string() consumes the body, so it is read once and the same text
                                // feeds parsing and the error objects; it is null when there is no
                                // error body.
                                val originalErrorBody = response.errorBody()?.string()

                                var root: JsonElement? = null
                                val errorMessage: String? =
                                    try {
                                        // Non-JSON text or a non-object root throws into the
                                        // catch; a missing "message" field gives null without
                                        // throwing. For example, {"message":"x"} yields "x" and
                                        // {"code":1} yields null.
                                        root = JsonParser.parseString(originalErrorBody)
                                        root?.asJsonObject?.get("message")?.asString
                                    } catch (error: Throwable) {
                                        Firebase.crashlytics.recordException(error)
                                        // Clears any root that parsed but failed later, e.g. a
                                        // bare JSON string, so no partial value is passed on.
                                        root = null
                                        null
                                    }

                                when {
                                    // 5xx is checked before the message, so server errors keep the
                                    // raw body and any message even when parsing failed.
                                    statusCode in 500..599 -> Result.failure(
                                        NetworkServiceError.ServerError(
                                            originalErrorBody,
                                            errorMessage
                                        )
                                    )
                                    // A non-5xx error with no readable message becomes
                                    // InvalidResponse with the status, raw body and parsed root.
                                    errorMessage == null -> Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            originalErrorBody,
                                            root,
                                            null
                                        )
                                    )
                                    // Case-insensitive prefix match: a message beginning with the
                                    // UNAUTHORIZED raw value in any letter case maps to
                                    // Unauthorized, even on a 400 or 403.
                                    errorMessage.uppercase()
                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(
                                        AuthenticationError.Unauthorized
                                    )
                                    else -> {
                                        val backendError: Throwable? =
                                            when (errorMessage.uppercase()) {
                                                // Here the uppercased message must equal the raw
                                                // value exactly as stored, not merely start with it.
                                                ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> MigrationError.NoMigrationNeeded
                                                else -> null
                                            }

                                        // A message matching no known backend error falls back to
                                        // InvalidResponse, this time including the message text.
                                        backendError?.let { Result.failure<Unit>(it) }
                                            ?: Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode,
                                                    originalErrorBody,
                                                    root,
                                                    errorMessage
                                                )
                                            )
                                    }
                                }
                            }
                        }
                    )
                }

                // Reached when no response arrived: DNS failures and socket timeouts get their own
                // connection errors, and anything else is wrapped as Failure.
                override fun onFailure(call: Call<Unit>, error: Throwable) {
                    if (error is UnknownHostException) {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.CannotResolveHost(
                                        error
                                    )
                                )
                            )
                        )
                    } else if (error is SocketTimeoutException) {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.Timeout(
                                        error
                                    )
                                )
                            )
                        )
                    } else {
                        callback(Result.failure(NetworkServiceError.Failure(error)))
                    }
                }
            })
        }
    }
}
