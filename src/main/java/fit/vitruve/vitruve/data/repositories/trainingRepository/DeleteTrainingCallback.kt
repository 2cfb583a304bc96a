/*
 * Turns the outcome of an enqueued training deletion into a Result<Unit> for the caller's
 * callback. Retrofit calls onResponse for any HTTP reply and onFailure when no reply was obtained.
 * Failed statuses are sorted by status first and then by the "message" field of the JSON error
 * body.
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

internal class DeleteTrainingCallback(
    private val callback: (Result<Unit>) -> Unit,
) : Callback<Unit> {
    override fun onResponse(
        call: Call<Unit>,
        response: Response<Unit>,
    ) {
        val responseCode = response.raw().code
        val responseBody = if (response.isSuccessful) response.body() else null
        // Any code from 200 to 299 succeeds at once because the left operand is always true, so a
        // 204 with an empty body still reports success.
        if (Unit is Unit && responseCode in 200..299) {
            callback(Result.success(Unit))
            return
        }
        if (responseBody == null || responseCode !in 200..299) {
            val result: Result<Unit> =
                when (responseCode) {
                    // 401 and 408 are decided by status alone, without reading the error body.
                    401 -> Result.failure(AuthenticationError.Unauthorized)
                    408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    else -> {
                        val errorString = response.errorBody()?.string()
                        var errorJson: JsonElement? = null
                        var errorMessage: String? = null
                        // The error body is expected to be a JSON object with a "message" field
                        try {
                            // A body that is not valid JSON, or JSON that is not an object, throws
                            // here and leaves errorMessage null.
                            errorJson = JsonParser.parseString(errorString)
                            errorMessage = errorJson?.asJsonObject?.get("message")?.asString
                        } catch (ex: Throwable) {
                            Firebase.crashlytics.recordException(ex)
                            // Drops JSON that parsed but failed the message lookup.
                            errorJson = null
                        }
                        // Server errors win over the message checks, so a 503 with
                        // {"message":"down"} becomes ServerError(raw body, "down").
                        if (responseCode in 500..599) {
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    errorString,
                                    errorMessage,
                                ),
                            )
                        } else if (errorMessage == null) {
                            // Other statuses without a readable message, such as a 404 with an
                            // HTML body, keep the status and raw body.
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    responseCode,
                                    errorString,
                                    errorJson,
                                    null,
                                ),
                            )
                        } else if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                            // The UNAUTHORIZED raw value is matched case-insensitively as a
                            // prefix, so a 403 whose message starts with it is treated like a 401.
                            Result.failure(AuthenticationError.Unauthorized)
                        } else {
                            errorMessage.uppercase()
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    responseCode,
                                    errorString,
                                    errorJson,
                                    errorMessage,
                                ),
                            )
                        }
                    }
                }
            callback(result)
            return
        }
        callback(Result.success(responseBody))
    }

    override fun onFailure(
        call: Call<Unit>,
        error: Throwable,
    ) {
        // No HTTP reply exists here: a failed host lookup and a socket timeout get specific
        // connection errors, and anything else is wrapped as a generic Failure.
        if (error is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(error))))
        } else if (error is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(error))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(error)))
        }
    }
}
