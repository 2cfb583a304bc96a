/*
 * Runs a prepared Retrofit call once the backend is known to be reachable, and turns the HTTP
 * outcome into a Result<Unit> for the caller's callback. The availability flag arrives through
 * invoke; the call is enqueued only when it is true. Responses are mapped to success,
 * authentication errors or network errors. Transport exceptions from onFailure are mapped to
 * connection failures.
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

/**
 * Acts as the function passed to an availability check, so it holds the callback and the call
 * until the check reports back.
 */
class AvailabilityCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {

    override fun invoke(available: Boolean) {
        // If the backend is unreachable, the call is never enqueued and the caller gets
        // BackendServerUnreachable straight away.
        if (!available) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(object : Callback<Unit> {

            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                val code = response.code()
                // A Unit response needs no body: any 2xx code is a success
                if (code in 200 until 300) {
                    callback(Result.success(Unit))
                    return
                }
                // Codes 401 and 408 are mapped without reading the body, and the 408 Timeout
                // carries no cause. Any other code goes through error-body parsing.
                val result: Result<Unit> = when (code) {
                    401 -> Result.failure(AuthenticationError.Unauthorized)
                    408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    else -> {
                        val errorBody = response.errorBody()?.string()
                        // Error bodies are expected to carry a "message" field
                        val (element: JsonElement?, message: String?) = try {
                            // A body that is not valid JSON, or not a JSON object, throws here.
                            // The exception is recorded, and both the element and the message
                            // become null.
                            val parsed: JsonElement? = JsonParser.parseString(errorBody)
                            parsed to parsed?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            null to null
                        }
                        when {
                            // The 5xx check comes first, so a 503 body that carries a message
                            // still yields ServerError and not InvalidResponse.
                            code in 500 until 600 -> Result.failure(NetworkServiceError.ServerError(errorBody, message))
                            message == null -> Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, element, null))
                            // The match ignores letter case and only checks the start of the
                            // message. For example, a 403 whose message begins with the
                            // UNAUTHORIZED raw value is reported like a 401.
                            message.uppercase(Locale.ROOT)
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                                Result.failure(AuthenticationError.Unauthorized)
                            else -> Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, element, message))
                        }
                    }
                }
                callback(result)
            }

            override fun onFailure(call: Call<Unit>, t: Throwable) {
                // Unresolvable hosts and socket timeouts keep the exception as their cause, and
                // every other throwable is wrapped as Failure.
                when (t) {
                    is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                    is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                    else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                }
            }
        })
    }
}
