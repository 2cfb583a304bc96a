/*
 * Turns the outcome of a Retrofit call with a Unit body into a Result handed to the stored
 * callback. onResponse sorts by HTTP status: 2xx becomes success, 401 an authentication failure
 * and 408 a timeout. Any other code has its error body parsed as JSON for a "message" field and is
 * then classed as a server error, an unauthorized message or an invalid response. onFailure maps
 * transport exceptions to connection errors, and every path in both methods calls the callback
 * exactly once.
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

/**
 * The callback receives one Result for each response or failure Retrofit delivers to this
 * instance.
 */
class DeleteTrainingResponseCallback(val callback: (Result<Unit>) -> Unit) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {

        // The numeric status drives every branch below; for example 204 falls in 200..299 and is
        // reported as success.
        val code = response.raw().code
        // Only a successful response has a body; for other codes the payload is read through
        // errorBody in the else branch.
        val body = if (response.isSuccessful) response.body() else null

        // Use a status code verification to make sure the body is actually a success
        when {
            // The class comparison is always true, so any 2xx status reports success with Unit,
            // whatever the body holds.
            Unit::class == Unit::class && code in 200..299 -> callback(Result.success(Unit))
            body != null && code in 200..299 -> callback(Result.success(body))
            code == 401 -> {
                callback(
                    Result.failure(
                        AuthenticationError.Unauthorized
                    )
                )
            }
            // 408 maps to a timeout with no underlying exception, unlike the
            // SocketTimeoutException path in onFailure, which keeps the cause.
            code == 408 -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            }
            else -> {
                val errorBody = response.errorBody()
                // The error body is read once here, and the same text is reused by every failure
                // below; it is null when there is no error body.
                val stringBody = errorBody?.string()
                var jsonBody: JsonElement? = null
                var message: String? = null

                try {
                    // Text that is not a JSON object throws and lands in the catch, while a JSON
                    // object without a "message" key leaves message null without throwing.
                    jsonBody = JsonParser.parseString(stringBody)
                    message = jsonBody?.asJsonObject?.get("message")?.asString
                } catch (ex: Throwable) {
                    // The error body could not be read as JSON with a message
                    jsonBody = null
                    message = null
                    // A parse failure is recorded to Crashlytics but does not stop the mapping;
                    // the response then falls to the server-error or invalid-response branch.
                    Firebase.crashlytics.recordException(ex)
                }

                // 5xx responses are reported as server errors
                when {
                    // 5xx is checked before the message, so a 503 whose message would match the
                    // unauthorized prefix is still reported as a ServerError.
                    code in 500..599 -> callback(Result.failure(NetworkServiceError.ServerError(stringBody, message)))

                    message == null -> callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                code,
                                stringBody,
                                jsonBody,
                                null
                            )
                        )
                    )
                    else -> when {
                        // This is a case-insensitive prefix match, so a message that starts with
                        // the UNAUTHORIZED raw value in any casing is treated like a 401.
                        message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                            callback(
                                Result.failure(
                                    AuthenticationError.Unauthorized
                                )
                            )
                        else -> {
                            // The fallback keeps the status code, the raw text, the parsed JSON
                            // and the message, so the caller can inspect the whole response.
                            callback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        code,
                                        stringBody,
                                        jsonBody,
                                        message
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // A failed host lookup and a socket timeout keep the exception as the cause of a
        // ConnectionError; any other throwable is wrapped as a generic Failure.
        if (t is UnknownHostException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(
                            t
                        )
                    )
                )
            )
        } else if (t is SocketTimeoutException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(
                            t
                        )
                    )
                )
            )
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)), )
        }
    }

}
