/*
 * Maps the asynchronous outcome of the retried finish-training Retrofit call into a Result<Unit>
 * for the stored callback, using the same rules as the first attempt. onResponse treats 2xx as
 * success, maps 401 and 408 directly, and for other codes parses the error body as JSON to read a
 * "message" field. That message separates server errors, unauthorized-marker messages and other
 * invalid responses. onFailure classifies transport errors with no HTTP reply. Every path ends in
 * exactly one callback invocation.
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

internal class FinishTrainingRetryResponseCallback(
    private val callback: (Result<Unit>) -> Unit
): Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The code is taken from the raw OkHttp response and drives all the branching below.
        val code = response.raw().code
        val body = if(response.isSuccessful) {response.body()} else {null}
        val result: Result<Unit>
        if (Unit::class == Unit::class && code in 200..299) {
            // a Unit response succeeds on any 2xx status, whatever the body
            result = Result.success(Unit)
        } else {
            if (body == null || code !in 200..299) {
                when (code) {
                    // 401 Unauthorized
                    401 -> {
                        result = Result.failure(AuthenticationError.Unauthorized)
                    }

                    // 408 Request Timeout
                    408 -> {
                        result = Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    }

                    else -> {
                        // The error body string is read a single time and reused for parsing and
                        // in the error objects.
                        val errorBody = response.errorBody()?.string()
                        var jsonElement: JsonElement? = null
                        var errorMessage: String? = null
                        try {
                            jsonElement = JsonParser.parseString(errorBody)
                            // Non-object JSON, a missing "message" key or a non-string value
                            // either throws into the catch or leaves the message null.
                            errorMessage = jsonElement.asJsonObject?.get("message")?.asString
                        } catch (t: Throwable) {
                            // The exception is only reported; the values are cleared so
                            // classification continues on status code and raw body alone.
                            Firebase.crashlytics.recordException(t)
                            jsonElement = null
                            errorMessage = null
                        }

                        // A 5xx status always maps to ServerError, carrying whatever message could
                        // be parsed.
                        if (code in 500..599) {
                            result = Result.failure(NetworkServiceError.ServerError(body = errorBody, message = errorMessage))
                        } else {
                            // With no usable message, for example a 400 whose body is HTML, the
                            // result is InvalidResponse with a null message.
                            if (errorMessage == null) {
                                result = Result.failure(NetworkServiceError.InvalidResponse(statusCode = code, body = errorBody, responseData = jsonElement, message = null))
                            } else {
                                // messages that begin with the unauthorized marker count as an authentication error
                                val errorMessageNormalized = errorMessage.uppercase()
                                // Upper-casing both strings makes the prefix match
                                // case-insensitive.
                                val expectedValue: String = ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                if (errorMessageNormalized.startsWith(expectedValue)) {
                                    result = Result.failure(AuthenticationError.Unauthorized)
                                } else {
                                    result = Result.failure(NetworkServiceError.InvalidResponse(statusCode = code, body = errorBody, responseData = jsonElement, message = errorMessage))
                                    // Delivers the result and returns early so the callback is not
                                    // invoked again at the end.
                                    callback(result)
                                    return
                                }
                            }
                        }
                    }

                }
            } else {
                result = Result.success(body)
            }
        }
        callback(result)
    }

    /**
     * Runs when the request failed before any HTTP reply; the throwable's type chooses the error.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        val result: Result<Unit>
        when (t) {
            is UnknownHostException -> {
                result = Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            }
            is SocketTimeoutException -> {
                result = Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            }
            else -> {
                // Any throwable not matched above is passed on inside a generic Failure.
                result = Result.failure(NetworkServiceError.Failure(t))
            }
        }
        callback(result)
    }
}
