/*
 * Turns the outcome of a Unit-typed Retrofit call into a Result for the callback. Any 2xx status
 * succeeds, and 401 and 408 map straight to errors. For other statuses the error body is parsed as
 * JSON for a message field, which selects a server, authentication, migration or generic
 * invalid-response error. Transport failures are mapped by exception type.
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
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RetryResponseCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status comes from the raw OkHttp response, so every 2xx code counts as success
        // whether or not a body arrived.
        val statusCode = response.raw().code
        val requestResponse = if (response.isSuccessful) response.body() else null

        when {
            statusCode in 200..299 -> callback(Result.success(Unit))
            requestResponse != null && statusCode in 200..299 -> callback(Result.success(requestResponse))
            else -> {
                val error: Throwable
                if (statusCode == 401) {
                    // The user is unauthorized to call this endpoint
                    error = AuthenticationError.Unauthorized
                } else if (statusCode == 408) {
                    error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                } else {
                    // string() consumes the body stream, so the body is read once here and reused
                    // by every error below. A missing body leaves it null.
                    val errorBody = response.errorBody()?.string()

                    var message: String? = null
                    var json: JsonElement? = null

                    // A body that parses but is not a JSON object makes asJsonObject throw and
                    // also lands in the catch. As a result, json survives only when it is an
                    // object.
                    try {
                        json = JsonParser.parseString(errorBody)
                        message = json?.asJsonObject?.get("message")?.asString
                    } catch (jsonError: Throwable) {
                        json = null
                        message = null

                        Firebase.crashlytics.recordException(jsonError)
                    }

                    // Any 5xx becomes ServerError whatever the message. For example, 503 with a
                    // message field gives ServerError(body, message).
                    if (statusCode in 500..599)
                        error = NetworkServiceError.ServerError(errorBody, message)
                    else {
                        // For example, a 404 whose body lacks a message field becomes
                        // InvalidResponse(404, body, json, null).
                        if (message == null) error = NetworkServiceError.InvalidResponse(
                            statusCode,
                            errorBody,
                            json,
                            null
                        )
                        else {
                            // Check if the message reports an unauthorized error
                            if (message.uppercase(Locale.ROOT)
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                            ) {
                                // The prefix test ignores case, so a message beginning with the
                                // UNAUTHORIZED text in any casing maps to Unauthorized.
                                error = AuthenticationError.Unauthorized
                            } else {
                                // The uppercased message is compared with the rawValues as they
                                // stand. A match reports its migration error and returns early, so
                                // the callback runs only once.
                                when (message.uppercase(Locale.ROOT)) {
                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> MigrationError.MissingValueForUid
                                    ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> MigrationError.NoMigrationNeeded
                                    else -> null
                                }?.let {
                                    callback(Result.failure(it))

                                    return
                                }

                                // A message matching neither value is kept in the InvalidResponse
                                // for the caller.
                                error = NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    errorBody,
                                    json,
                                    message,
                                )
                            }
                        }
                    }
                }

                callback(Result.failure(error))
            }
        }
    }

    /**
     * Host-resolution failures and socket timeouts get their own ConnectionFailure with the cause
     * attached. Every other throwable is wrapped as Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure((NetworkServiceError.ConnectionError((ConnectionFailure.CannotResolveHost(t))))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
