/*
 * Turns the outcome of an enqueued delete-user call into a Result for the repository callback.
 * onResponse classifies HTTP replies by status code and, for other errors, by the "message" field
 * of the error body. onFailure maps transport exceptions. Each path hands exactly one Result to
 * the callback.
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

/**
* Process the request respond on delete user.
*
* Handles all basic cases, request within time and successfully,
* request within time but failed, request without response within
* in time.
* In each case using the [callback] notify the repository what is
* the result of operation or what is state of operation.
*/
internal class DeleteUserCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val statusCode = response.raw().code // Extract status code

        val body = if (response.isSuccessful) response.body() else null
        // The first clause reduces to the status being outside 200..299, and that alone makes the
        // second clause true, so failure is chosen exactly for non-2xx codes; e.g. 204 with a null
        // body gives success(Unit), while 404 goes to error mapping.
        val nonNullResult = if (!(Unit::class == Unit::class && statusCode in 200..299) &&
            (body == null || statusCode !in 200..299)) {

            // 401 and 408 map without reading the error body; 408 has no underlying exception,
            // hence Timeout(null).
            val error: Throwable = when (statusCode) {
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError
                    .ConnectionError(ConnectionFailure.Timeout(null))

                else -> {
                    // string() consumes the error body, so it is read once here and reused by
                    // every error built below.
                    val errorString = response.errorBody()?.string()
                    var errorJson: JsonElement? = null
                    var errorCode: String? = null

                    // A parse failure, such as a non-JSON body or a JSON value that is not an
                    // object, is recorded and leaves both values null instead of aborting the
                    // mapping.
                    try {
                        errorJson = JsonParser.parseString(errorString)
                        errorCode = errorJson?.asJsonObject?.get("message")?.asString
                    } catch (t: Throwable) {
                        Firebase.crashlytics.recordException(t)
                        errorJson = null
                        errorCode = null
                    }

                    when {
                        // Server errors take precedence over any message: a 503 whose body has
                        // message "X" still becomes ServerError(body, "X").
                        statusCode in 500..599 -> {
                            NetworkServiceError
                                .ServerError(errorString, errorCode)
                        }

                        errorCode == null -> {
                            NetworkServiceError
                                .InvalidResponse(statusCode, errorString, errorJson, null)
                        }

                        // Case-insensitive prefix match, so any message that begins with the
                        // unauthorized marker counts as an auth error.
                        errorCode.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                            AuthenticationError.Unauthorized
                        }

                        else -> {
                            // These returns call the callback directly and skip the final call
                            // below, so delivery stays single. A no-data message becomes
                            // NoMigrationNeeded; any other, e.g. 404 with message "X", becomes
                            // InvalidResponse(404, body, json, "X").
                            if (errorCode.uppercase() == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue) {
                                return callback(Result.failure(MigrationError.NoMigrationNeeded))
                            }
                            return callback(
                                Result.failure(
                                    NetworkServiceError
                                        .InvalidResponse(statusCode, errorString, errorJson, errorCode)
                                )
                            )
                        }
                    }
                }
            }

            Result.failure(error)
        }
        else {
            Result.success(body ?: Unit)
        }

        callback(nonNullResult)
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // With no HTTP reply, unresolved hosts and socket timeouts become connection errors that
        // carry the cause; anything else is wrapped as a generic Failure.
        val error = when (t) {
            is UnknownHostException -> {
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            }

            is SocketTimeoutException -> {
                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            }

            else -> {
                NetworkServiceError.Failure(t)
            }
        }

        return callback(Result.failure(error))
    }
}
