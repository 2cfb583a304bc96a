/*
 * Turns the outcome of a delete-exercise request into a Result<Unit> for the caller's callback.
 * onResponse sorts by HTTP status: 2xx succeeds and 401 and 408 map to fixed errors. For other
 * statuses, the error body is parsed for a JSON "message", which picks between server,
 * authentication and invalid-response errors. onFailure covers requests that got no response and
 * maps the thrown exception to a connection error or a generic failure. Each path invokes the
 * callback once.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteUserExerciseAfterRefreshCallback(
    private val callback: (Result<Unit>) -> Unit
) :
    Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // Every branch below keys off this status from the raw OkHttp response.
        val statusCode = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        when {
            // Any 2xx status reports success here, whether or not a body came back.
            Unit::class == Unit::class &&
                statusCode in 200 until 300 -> {
                callback(Result.success(Unit))
            }
            body != null && statusCode in 200 until 300 ->
                callback(Result.success(body))
            // A 401 fails as Unauthorized without reading the error body.
            statusCode == 401 ->
                callback(Result.failure(AuthenticationError.Unauthorized))
            // A 408 is reported as a timeout with no underlying exception.
            statusCode == 408 ->
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    )
                )
            else -> {
                // The error body is read once, and this same text is attached to whichever error
                // is built below.
                val responseErrorString = response.errorBody()?.string()

                // Any parsing failure drops both the JSON and the message
                var json: JsonElement? = null
                val errorMessage: String? =
                    try {
                        json = JsonParser.parseString(responseErrorString)
                        json?.asJsonObject
                            ?.get("message")
                            ?.asString
                    } catch (exception: Throwable) {
                        // A body that is not a JSON object ends up here. The error is only
                        // recorded, so the callback still receives an error below.
                        Firebase.crashlytics.recordException(exception)
                        json = null
                        null
                    }
                // A 5xx status always yields ServerError, whatever the body holds. For example,
                // 503 with {"message":"down"} gives ServerError(body, "down").
                val exception = if (statusCode in 500 until 600) {
                    NetworkServiceError.ServerError(responseErrorString, errorMessage)
                } else {
                    // Other statuses without a usable message become InvalidResponse with the
                    // status, the raw body and the parsed JSON.
                    if (errorMessage == null) {
                        NetworkServiceError.InvalidResponse(
                            statusCode,
                            responseErrorString,
                            json,
                            null
                        )
                    } else if (errorMessage
                        .uppercase()
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                    ) {
                        // The prefix is compared case-insensitively, so a 403 whose message starts
                        // with the UNAUTHORIZED raw value becomes Unauthorized.
                        AuthenticationError.Unauthorized
                    } else {
                        NetworkServiceError.InvalidResponse(
                            statusCode,
                            responseErrorString,
                            json,
                            errorMessage
                        )
                    }
                }

                callback(Result.failure(exception))
            }
        }
    }

    /**
     * No HTTP response arrived, so the exception type picks the error: an unresolved host, a
     * socket timeout, or a generic Failure for anything else.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                val exception =
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                callback(Result.failure(exception))
            }
            is SocketTimeoutException -> {
                val exception =
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                callback(Result.failure(exception))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
