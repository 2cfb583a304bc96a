/*
 * Maps the asynchronous outcome of a finish-training Retrofit call into a Result<Unit> and hands
 * it to the stored callback. onResponse handles HTTP replies: 2xx succeeds, 401 and 408 map
 * straight to fixed errors, and other codes read the error body as JSON to pull out a "message"
 * field. Server errors, unknown client errors and messages starting with the unauthorized marker
 * each get their own error type. onFailure covers transport failures where no HTTP reply arrived,
 * telling host lookup and timeout apart from everything else. Each path invokes the callback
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

internal class FinishTrainingResponseCallback(
    private val callback: (Result<Unit>) -> Unit
): Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status comes from the raw OkHttp response, so every branch below keys on the real
        // HTTP code.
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
                        // The error body is read into a string once here and reused for parsing
                        // and for the error payloads.
                        val errorBody = response.errorBody()?.string()
                        var jsonElement: JsonElement? = null
                        var errorMessage: String? = null
                        try {
                            jsonElement = JsonParser.parseString(errorBody)
                            // A body that is not a JSON object, lacks "message" or holds a
                            // non-string there throws or yields null, so any odd shape ends in the
                            // catch or a null message.
                            errorMessage = jsonElement.asJsonObject?.get("message")?.asString
                        } catch (t: Throwable) {
                            // Parsing failure is only recorded; both values reset to null so the
                            // status-based mapping below still runs with the raw body text.
                            Firebase.crashlytics.recordException(t)
                            jsonElement = null
                            errorMessage = null
                        }

                        // Any 5xx becomes ServerError whether or not a message was parsed.
                        if (code in 500..599) {
                            result = Result.failure(NetworkServiceError.ServerError(body = errorBody, message = errorMessage))
                        } else {
                            // For example a 404 with a plain-text body has no parsed message and
                            // ends here with message null.
                            if (errorMessage == null) {
                                result = Result.failure(NetworkServiceError.InvalidResponse(statusCode = code, body = errorBody, responseData = jsonElement, message = null))
                            } else {
                                // messages that begin with the unauthorized marker count as an authentication error
                                val errorMessageNormalized = errorMessage.uppercase()
                                // Both sides are upper-cased, so the prefix check ignores letter
                                // case.
                                val expectedValue: String = ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                if (errorMessageNormalized.startsWith(expectedValue)) {
                                    result = Result.failure(AuthenticationError.Unauthorized)
                                } else {
                                    result = Result.failure(NetworkServiceError.InvalidResponse(statusCode = code, body = errorBody, responseData = jsonElement, message = errorMessage))
                                    // Delivers and returns at once so the final callback call
                                    // further down does not fire a second time.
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
     * Called when no HTTP reply arrived; the exception type picks the ConnectionFailure.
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
                // Any other throwable, including cancellation, is wrapped unchanged in a generic
                // Failure.
                result = Result.failure(NetworkServiceError.Failure(t))
            }
        }
        callback(result)
    }
}
