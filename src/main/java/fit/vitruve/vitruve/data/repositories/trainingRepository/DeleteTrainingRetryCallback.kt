/*
 * Converts the reply to a retried training deletion into a Result<Unit> and passes it to the
 * stored callback. onResponse handles any HTTP reply, classifying failures by status and then by
 * the "message" string in the JSON error body. onFailure handles transport errors that produced no
 * reply.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeleteTrainingRetryCallback(
    private val callback: (Result<Unit>) -> Unit,
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val responseCode = response.raw().code
        val responseBody = if (response.isSuccessful) response.body() else null
        // Because Unit is Unit always holds, every 2xx status is success whatever the body, for
        // example 200 or 204.
        if (Unit is Unit && responseCode in 200..299) {
            callback(Result.success(Unit))
            return
        }
        if (responseBody == null || responseCode !in 200..299) {
            val result: Result<Unit> = when (responseCode) {
                // An unauthorized or timed-out status needs no body; the timeout carries a null
                // cause since no exception occurred.
                401 -> Result.failure(AuthenticationError.Unauthorized)
                408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                else -> {
                    val errorString = response.errorBody()?.string()
                    var errorJson: JsonElement? = null
                    var errorMessage: String? = null
                    // The error body is expected to be a JSON object with a "message" field
                    try {
                        // Parsing, the object cast or the message conversion can throw; the catch
                        // records the exception and treats the body as unparsed.
                        errorJson = JsonParser.parseString(errorString)
                        errorMessage = errorJson?.asJsonObject?.get("message")?.asString
                    } catch (ex: Throwable) {
                        Firebase.crashlytics.recordException(ex)
                        errorJson = null
                    }
                    // Any 5xx becomes ServerError, keeping the message when one was parsed, so a
                    // 500 with {"message":"boom"} keeps "boom".
                    if (responseCode in 500..599) {
                        Result.failure(
                            NetworkServiceError.ServerError(
                                errorString,
                                errorMessage
                            )
                        )
                    } else if (errorMessage == null) {
                        // A non-5xx reply without a message, for example a 400 with plain text,
                        // gives InvalidResponse with a null message.
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                responseCode,
                                errorString,
                                errorJson,
                                null
                            )
                        )
                    } else if (errorMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                    ) {
                        // Case is ignored on both sides of the prefix check, so such a message
                        // maps to the same error as a 401.
                        Result.failure(AuthenticationError.Unauthorized)
                    } else {
                        errorMessage.uppercase()
                        // Remaining non-5xx replies keep the status, raw text, parsed JSON and
                        // message for the caller.
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                responseCode,
                                errorString,
                                errorJson,
                                errorMessage
                            )
                        )
                    }
                }
            }
            callback(result)
            return
        }
        callback(Result.success(responseBody))
    }

    override fun onFailure(call: Call<Unit>, error: Throwable) {
        if (error is UnknownHostException) {
            // A failed DNS lookup and a socket timeout become connection errors that keep the
            // exception; other throwables are wrapped in Failure.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(error))))
        } else if (error is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(error))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(error)))
        }
    }
}
