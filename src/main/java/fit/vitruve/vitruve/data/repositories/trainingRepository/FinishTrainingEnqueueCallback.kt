/*
 * Turns the outcome of an asynchronous finish-training request into a Result<Unit> for the
 * caller's callback. Retrofit calls onResponse when the server answered and onFailure when no
 * response arrived. Responses are sorted by HTTP status first. For error statuses other than 401
 * and 408, the error body is then read as JSON and its "message" field is pulled out. Transport
 * exceptions are mapped to connection errors by exception type.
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

import kotlin.Result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class FinishTrainingEnqueueCallback(private val callback: (Result<Unit>) -> Unit) :
    Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val localCallback = callback
        // The status comes from the raw OkHttp response, and body() is read only for successful
        // responses, so result is null on any error status.
        val code = response.raw().code
        val result = if (response.isSuccessful) response.body() else null
        when {
            // A Unit response has no body, so any 2xx status counts as success
            Unit::class == Unit::class && code in 200..299 -> {
                localCallback(Result.success(Unit))
            }

            result == null || code !in 200..299 -> {
                when {
                    // 401 and 408 are decided from the status alone, before the error body is
                    // read.
                    code == 401 ->
                        localCallback(Result.failure(AuthenticationError.Unauthorized))
                    // A 408 has no exception behind it, so the timeout cause is null, unlike the
                    // SocketTimeoutException case in onFailure.
                    code == 408 ->
                        localCallback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.Timeout(null)
                                )))
                    else -> {
                        val errorBody = response.errorBody()?.string()
                        var messageElement: JsonElement? = null
                        var message: String? = null
                        // Any exception from parsing is recorded to Crashlytics and leaves both
                        // messageElement and message null. This includes a body that parses but is
                        // not a JSON object when asJsonObject is called.
                        try {
                            messageElement = JsonParser.parseString(errorBody)
                            message = messageElement?.asJsonObject?.get("message")?.asString
                        } catch (exception: Throwable) {
                            Firebase.crashlytics.recordException(exception)
                            messageElement = null
                            message = null
                        }
                        when {
                            // Server errors are checked before the message. A 503 with body
                            // {"message":"down"} yields ServerError(errorBody, "down"), and a 5xx
                            // with an unreadable body yields ServerError with a null message.
                            code in 500..599 ->
                                localCallback(
                                    Result.failure(
                                        NetworkServiceError.ServerError(
                                            errorBody,
                                            message
                                        )))
                            // For a non-5xx status whose body has no readable string message, the
                            // parsed element, or null, is still passed along.
                            message == null ->
                                localCallback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBody,
                                            messageElement,
                                            null
                                        )))
                            // The match ignores letter case and checks only the prefix. A 403
                            // whose message begins with the UNAUTHORIZED raw value, in any case,
                            // is reported as an authentication error instead of an invalid
                            // response.
                            message.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                localCallback(Result.failure(AuthenticationError.Unauthorized))
                            else ->
                                localCallback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBody,
                                            messageElement,
                                            message
                                        )))
                        }
                    }
                }
            }

            else -> {
                localCallback(Result.success(result))
            }
        }
    }

    /**
     * Called when no HTTP response was obtained, and the throwable is kept as the cause in each
     * mapped error.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(
                                t
                            )
                        )
                    )
                )
            }

            is SocketTimeoutException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(
                                t
                            )
                        )
                    )
                )
            }

            else -> {
                // Any other throwable is wrapped unchanged in a generic Failure.
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
