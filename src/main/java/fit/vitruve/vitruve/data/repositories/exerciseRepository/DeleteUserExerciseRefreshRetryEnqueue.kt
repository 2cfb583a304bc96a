/*
 * Turns the reply to the delete call into a Result<Unit> for the caller. A 2xx status is success,
 * and 401 and 408 map to fixed errors. For any other status, the error body is parsed as JSON and
 * its "message" field chooses between server, authorization and invalid-response errors. Transport
 * failures in onFailure are split by exception type.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.Result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeleteUserExerciseRefreshRetryEnqueue(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val statusCode = response.raw().code
        // The body is read only for successful responses, so for error statuses it is null and the
        // checks below go by status code.
        val body = if (response.isSuccessful) response.body() else null
        when {
            body != null && statusCode in 200 until 300 -> callback(Result.success(body))
            Unit::class == Unit::class && statusCode in 200 until 300 -> callback(Result.success(Unit))
            // A 401 is matched before any parsing, so its error body is never read.
            statusCode == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
            statusCode == 408 -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                )
            )
            else -> {
                val error = response.errorBody()?.string()
                var jsonObject: JsonElement? = null
                var jsonMessage: String? = null

                // A body that is not a JSON object, or whose message is not a string, lands in the
                // catch: both parsed values become null and the exception is recorded.
                try {
                    jsonObject = JsonParser.parseString(error)
                    jsonMessage =
                        jsonObject?.asJsonObject?.get("message")?.asString
                } catch (err: Throwable) {
                    Firebase.crashlytics.recordException(err)
                    jsonObject = null
                    jsonMessage = null
                }

                when {
                    // Any 5xx becomes ServerError whatever the body says, carrying the raw text
                    // and any message found.
                    statusCode in 500 until 600 -> callback(
                        Result.failure(
                            NetworkServiceError.ServerError(
                                error,
                                jsonMessage
                            )
                        )
                    )
                    // After this branch jsonMessage is non-null, which the smart cast in the next
                    // branch depends on.
                    jsonMessage == null -> callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode,
                                error,
                                jsonObject,
                                null
                            )
                        )
                    )
                    // This is a case-insensitive prefix match. A non-5xx status such as 403 whose
                    // message starts with the UNAUTHORIZED raw value in any casing becomes
                    // Unauthorized, not InvalidResponse.
                    jsonMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> callback(
                        Result.failure(AuthenticationError.Unauthorized)
                    )
                    else -> callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode,
                                error,
                                jsonObject,
                                jsonMessage
                            )
                        )
                    )
                }
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Host lookup failures and socket timeouts get their own ConnectionFailure kinds and keep
        // the exception; any other throwable becomes a generic Failure.
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                )
            )
            is SocketTimeoutException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )
                )
            )
            else -> callback(
                Result.failure(
                    NetworkServiceError.Failure(t)
                )
            )
        }
    }
}
