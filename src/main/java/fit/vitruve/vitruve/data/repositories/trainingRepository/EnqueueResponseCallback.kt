/*
 * Maps the outcome of an enqueued Retrofit Call<Unit> to a Result<Unit> for the callback given at
 * construction. onResponse handles HTTP replies, turning non-2xx codes into AuthenticationError or
 * NetworkServiceError values and using the JSON error body's "message" field when it parses.
 * onFailure handles transport exceptions. Retrofit invokes one of the two per request.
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

class EnqueueResponseCallback(private val callback: (Result<Unit>) -> Unit
): Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val code = response.raw().code
        val body = if (response.isSuccessful) { response.body() } else { null }

        // Any code from 200 to 299, including 204 with no body, yields Result.success(Unit).
        if (Unit::class == Unit::class && code in 200..299) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit))
        } else if (body != null && code in 200..299) {
            callback(Result.success(body))
        } else {

            // 401 and 408 are mapped from the status code alone, without reading the error body.
            val error = when (code) {
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> {
                    val errorBodyRaw = response.errorBody()?.string()
                    var jsonElement: JsonElement? = null
                    var errorBodyMessage: String? = null
                    try {
                        // A missing body, text that is not JSON, or a root that is not an object
                        // throws here; the catch then leaves both the element and the message
                        // null.
                        jsonElement = JsonParser.parseString(errorBodyRaw)
                        errorBodyMessage = jsonElement?.asJsonObject?.get("message")?.asString
                    } catch (throwable: Throwable) {
                        Firebase.crashlytics.recordException(throwable)
                        jsonElement = null
                        errorBodyMessage = null
                    }
                    // Server errors take priority over the body message, so a 503 whose message
                    // matches the unauthorized text still becomes ServerError.
                    if (code in 500..599) {
                        NetworkServiceError.ServerError(errorBodyRaw, errorBodyMessage)
                    } else if (errorBodyMessage == null) {
                        // Example: a 400 with body {"error":"x"} has no message key, giving
                        // InvalidResponse(400, raw body, that object, null).
                        NetworkServiceError.InvalidResponse(
                            code,
                            errorBodyRaw,
                            jsonElement,
                            null
                        )
                    } else if (errorBodyMessage.uppercase(Locale.ROOT).startsWith(
                            ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)
                        )
                    ) {
                        // The prefix match ignores case and uses Locale.ROOT, so locale casing
                        // rules cannot change the outcome.
                        AuthenticationError.Unauthorized
                    } else {
                        errorBodyMessage.uppercase(Locale.ROOT)
                        NetworkServiceError.InvalidResponse(
                            code,
                            errorBodyRaw,
                            jsonElement,
                            errorBodyMessage
                        )
                    }
                }
            }

            callback(Result.failure(error))
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Exceptions are told apart by type; host lookup failures and socket timeouts become
        // connection errors carrying the exception, and everything else becomes a generic Failure.
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
