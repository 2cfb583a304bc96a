/*
 * Turns the outcome of a training sets update request into a Result passed to the caller's
 * function. EnqueueTrainingSetsUpdate receives a backend availability flag. When the flag is false
 * it fails at once with an unreachable-server error. Otherwise it enqueues the Retrofit call with
 * UpdateTrainingSetsErrorHandlingCallback, which maps the HTTP response or transport failure to
 * success or a typed error. Each path shown calls the function once.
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
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class EnqueueTrainingSetsUpdate(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (available == false) {
            callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)),
            )
            return
        }

        // Retrofit's enqueue runs the request asynchronously, so the result reaches callback only
        // through the error-handling callback, not on return from invoke.
        call.enqueue(
            UpdateTrainingSetsErrorHandlingCallback(
                callback = callback,
            ),
        )
    }
}

internal class UpdateTrainingSetsErrorHandlingCallback(
    private val callback: (Result<Unit>) -> Unit,
) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val code = response.code()
        val body = if (response.isSuccessful) response.body() else null

        // A Unit response carries no body, so any 2xx code counts as success
        if (code in 200 until 300) {
            callback(Result.success(Unit))
            return
        }

        if (body == null || code !in 200 until 300) {
            // A 401 always means unauthorized and a 408 a timeout with no cause; any other code
            // needs the error body parsed. For example, a 503 becomes ServerError whatever the
            // message says.
            val failure: Throwable = when (code) {
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> {
                    // A missing body gives null, which parseString cannot take. That exception, a
                    // non-JSON body, a body that is not an object or a non-string message all land
                    // in the catch, leaving json and message null.
                    val errorBody = response.errorBody()?.string()
                    var json: JsonElement?
                    var message: String?
                    try {
                        json = JsonParser.parseString(errorBody)
                        message = json?.asJsonObject?.get("message")?.asString
                    } catch (parseError: Throwable) {
                        Firebase.crashlytics.recordException(parseError)
                        json = null
                        message = null
                    }

                    when {
                        // The 5xx range is tested before the message, so server errors keep the
                        // raw body even when a message exists.
                        code in 500 until 600 -> NetworkServiceError.ServerError(errorBody, message)
                        message == null -> NetworkServiceError.InvalidResponse(code, errorBody, json, null)
                        // Uppercasing both sides with Locale.ROOT makes the prefix test ignore
                        // case on any device locale. For example, a 400 whose message begins with
                        // the UNAUTHORIZED raw value in any case becomes
                        // AuthenticationError.Unauthorized.
                        message.uppercase(Locale.ROOT)
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                            AuthenticationError.Unauthorized
                        else -> NetworkServiceError.InvalidResponse(code, errorBody, json, message)
                    }
                }
            }
            callback(Result.failure(failure))
            return
        }

        callback(Result.success(body))
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // An unresolved host and a socket timeout each keep the exception as the cause of their
        // connection failure; anything else is wrapped as a generic Failure.
        val failure: Throwable = when (t) {
            is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            else -> NetworkServiceError.Failure(t)
        }
        callback(Result.failure(failure))
    }
}
