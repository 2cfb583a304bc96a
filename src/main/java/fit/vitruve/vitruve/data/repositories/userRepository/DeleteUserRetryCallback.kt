/*
 * Converts the Retrofit outcome of a retried user deletion into a Result for the stored callback,
 * using the same status and exception mapping as DeleteUserCallback. onResponse resolves 2xx, 401
 * and 408 directly. For other statuses it reads the error body once and tries to extract a JSON
 * message field. It chooses ServerError for any 5xx before looking at that message. onFailure
 * covers requests that never got a response, and DeleteUserRetryConnectionCheck creates and
 * enqueues this callback.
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

class DeleteUserRetryCallback<T>(private val callback: (Result<T?>) -> Unit) : Callback<T> {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val responseCode = response.raw().code
        // The body is taken only from successful responses; error responses keep theirs in
        // errorBody, which is read further down.
        val body = if (response.isSuccessful) response.body() else null

        when {
            // Statuses 200 through 299 all end here with Unit as the success value, so a 204 with
            // no body still counts as success.
            Unit::class == Unit::class && (responseCode in 200..299) -> {
                @Suppress("UNCHECKED_CAST")
                return callback(Result.success(Unit as T))
            }

            body != null && responseCode in 200..299 -> return callback(Result.success(body))

            // A 401 needs no body parsing and is reported as unauthorized straight away.
            responseCode == 401 -> return callback(Result.failure(AuthenticationError.Unauthorized))

            responseCode == 408 -> return callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(
                            null
                        )
                    )
                )
            )

            else -> {
                // The body string is read before parsing and kept, since both ServerError and
                // InvalidResponse carry it even when parsing fails.
                val errorBodyString = response.errorBody()?.string()
                var errorBodyJson: JsonElement?
                var errorMessage: String?
                try {
                    errorBodyJson = JsonParser.parseString(errorBodyString)
                    errorMessage = errorBodyJson?.asJsonObject?.get("message")?.asString
                } catch (exception: Throwable) {
                    // Parsing and field access share one try. So a body that is not a JSON object,
                    // or a message that cannot be read as a string, ends with both the JSON and
                    // the message null.
                    Firebase.crashlytics.recordException(exception)
                    errorBodyJson = null
                    errorMessage = null
                }
                when {
                    // Checked before the message, so a 5xx is ServerError even when its message
                    // would match the unauthorized prefix below.
                    responseCode in 500..599 -> {
                        return callback(
                            Result.failure(NetworkServiceError.ServerError(errorBodyString, errorMessage))
                        )
                    }

                    // No usable message: for example, a 422 with body {} becomes
                    // InvalidResponse(422, "{}", the empty JSON object, null).
                    errorMessage == null -> return callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                responseCode,
                                errorBodyString,
                                errorBodyJson,
                                null
                            )
                        )
                    )

                    // Case-insensitive prefix test against the UNAUTHORIZED raw value, so a 400 or
                    // 403 carrying that message is reported the same way as a 401.
                    errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> return callback(
                        Result.failure(AuthenticationError.Unauthorized)
                    )

                    else -> {
                        // At this point, we have an unknown error. We return the generic one with what we got as information from the network layer
                        val migrationError = if (errorMessage.uppercase() == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue
                        ) {
                            // Chosen only when the uppercased message equals the
                            // NO_DATA_IN_REALTIME_DB raw value exactly.
                            MigrationError.NoMigrationNeeded
                        } else {
                            null
                        }
                        // When the message matched, the failure is NoMigrationNeeded instead of
                        // InvalidResponse.
                        if (null != migrationError) {
                            return callback(Result.failure(migrationError))
                        }
                        // Any other message keeps the status, raw body, parsed JSON and message
                        // together in InvalidResponse.
                        return callback(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    responseCode,
                                    errorBodyString,
                                    errorBodyJson,
                                    errorMessage
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Reached when no HTTP response arrived. Unresolved hosts and socket timeouts keep the
     * original exception inside a ConnectionError, and everything else becomes Failure.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        @Suppress("UnknownNullness")
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(
                            (t)
                        )
                    )
                )
            )
            is SocketTimeoutException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(
                            (t)
                        )
                    )
                )
            )
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

}
