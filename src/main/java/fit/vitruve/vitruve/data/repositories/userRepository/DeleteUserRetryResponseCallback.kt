/*
 * Turns the outcome of an enqueued delete-user call into a Result for the callback. onResponse
 * treats any 2xx status as success and maps 401 and 408 directly. For other statuses it reads the
 * error body, tries to pull a "message" field from it as JSON, and picks a server, authentication,
 * migration or invalid-response error from the status and that message. onFailure maps transport
 * exceptions to connection errors. Each response or failure produces exactly one callback
 * invocation.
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
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteUserRetryResponseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status comes from the raw OkHttp response, so it is read the same way whether or not
        // the call succeeded.
        val statusCode = response.raw().code
        val responseBody = when {
            response.isSuccessful -> response.body()
            else -> null
        }
        // A null result falls through the elvis to the status mapping below. That mapping calls
        // the callback and returns, so the success call at the end runs only for 2xx statuses.
        val deleteUserResult = when {
            // A Unit response needs no body; any 2xx status counts as success.
            Unit::class == Unit::class && statusCode in 200..299 -> {
                Unit
            }
            responseBody != null && statusCode in 200..299 -> {
                responseBody
            }
            else -> null
        } ?: return when (statusCode) {
            // For example, a 401 reports Unauthorized and a 408 reports Timeout with no cause,
            // without reading the error body.
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                callback(
                    Result.failure(
                        AuthenticationError.Unauthorized
                    )
                )
            }
            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    )
                )
            }
            else -> {
                // The error body is read once as text and kept for the error objects; it may be
                // null.
                val responseBodyString = response.errorBody()?.string()
                var responseBodyObjectAsJson: JsonElement?
                val errorMessage: String? = try {
                    responseBodyObjectAsJson = JsonParser.parseString(responseBodyString)
                    // A non-object JSON value makes asJsonObject throw, and a missing field gives
                    // null; either way errorMessage ends up null.
                    responseBodyObjectAsJson?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    // Parse failures are recorded but not reported. Both the parsed JSON and the
                    // message fall back to null.
                    Firebase.crashlytics.recordException(e)
                    responseBodyObjectAsJson = null
                    null
                }
                when {
                    // Server errors are matched before the message. For example, a 503 with
                    // {"message":"x"} becomes a ServerError carrying the raw body and "x",
                    // whatever the text says.
                    statusCode in 500..599 -> {
                        callback(
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    rawResponse = responseBodyString,
                                    errorMessage
                                )
                            )
                        )
                    }
                    errorMessage != null -> {
                        when {
                            // Prefix match against the UNAUTHORIZED raw value, ignoring case on
                            // both sides, so extra text after it still counts as Unauthorized.
                            errorMessage.uppercase().startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                            ) -> {
                                callback(
                                    Result.failure(AuthenticationError.Unauthorized)
                                )
                            }
                            else -> {
                                val errorMessageUppercase = errorMessage.uppercase()
                                // The uppercased message must equal the NO_DATA_IN_REALTIME_DB raw
                                // value exactly as stored to yield
                                // MigrationError.NoMigrationNeeded.
                                when (errorMessageUppercase) {
                                    ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> {
                                        callback(
                                            Result.failure(
                                                MigrationError.NoMigrationNeeded
                                            )
                                        )
                                    }
                                    else -> {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode,
                                                    responseBodyString,
                                                    responseBodyObjectAsJson,
                                                    errorMessage
                                                )
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // On a non-5xx status with no usable message (missing, not JSON, or
                        // unparseable), the result is InvalidResponse with a null message.
                        callback(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    responseBodyString,
                                    responseBodyObjectAsJson,
                                    null
                                )
                            )
                        )
                    }
                }
            }
        }

        // Only reached for a 2xx status; the result is Unit.
        callback(Result.success(deleteUserResult))
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Host lookup failures and socket timeouts keep the exception as the cause inside a
        // ConnectionError. Any other throwable becomes Failure.
        when (t) {
            is UnknownHostException -> {
                val error = NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(cause = t))
                callback(Result.failure(error))
            }
            is SocketTimeoutException -> {
                val error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(cause = t))
                callback(Result.failure(error))
            }
            else -> callback(
                Result.failure(
                    NetworkServiceError.Failure(
                        t
                    )
                )
            )
        }
    }
}
