/*
 * Turns the Retrofit outcome of a delete-training request into a Result for the caller. Responses
 * go through onResponse, which checks the HTTP status first and reads the error body only when no
 * status rule matched. Transport exceptions go through onFailure. Each Retrofit callback invokes
 * the caller's callback once, with either success Unit or a typed error.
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

class DeleteTrainingRetryEnqueueCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val shouldComplete = callback
        val statusCode = response.raw().code
        val responseBody = if (response.isSuccessful) { response.body() } else { null }
        val isUnit = Unit::class == Unit::class

        when {
            // Any status from 200 to 299, for example 204 with an empty body, completes as success
            // here without the body being examined.
            isUnit && statusCode in 200..299 -> {
                shouldComplete(Result.success(Unit))
            }
            responseBody != null && statusCode in 200..299 -> {
                shouldComplete(Result.success(responseBody))
            }
            statusCode == 401 -> {
                shouldComplete(Result.failure(AuthenticationError.Unauthorized))
            }
            statusCode == 408 -> {
                shouldComplete(Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                )))
            } else -> {
                var errorMessage: String? = null
                // The error body stream is read once here, and the same string feeds both the
                // parser and the error values built below.
                val errorBody = response.errorBody()?.string()
                var errorJSON: JsonElement? = null

                try {
                    errorJSON = JsonParser.parseString(errorBody)
                    val errorJSONObject = errorJSON?.asJsonObject
                    val errorMessageElement = errorJSONObject?.get("message")
                    errorMessage = errorMessageElement?.asString
                } catch (theCause: Throwable) {
                    // A missing or unparsable body, a non-object root or a non-string message ends
                    // up here. The exception is recorded, and both parsed values fall back to
                    // null.
                    Firebase.crashlytics.recordException(theCause)
                    errorJSON = null
                    errorMessage = null
                }

                when {
                    (statusCode in 500..599) -> {
                        // This is checked before the message, so a 503 whose body carries any
                        // message still becomes a ServerError.
                        shouldComplete(Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage)))
                    }
                    errorMessage == null -> {
                        shouldComplete(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, errorJSON, errorMessage)))
                    }
                    // The prefix match ignores case, so a non-5xx status such as 403 maps to
                    // Unauthorized when the message starts with that text.
                    errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                        shouldComplete(Result.failure(AuthenticationError.Unauthorized))
                    }
                    else -> {
                        shouldComplete(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, errorJSON, errorMessage)))
                    }
                }
            }
        }
    }

    /**
     * Handles transport errors that have no HTTP response. A failed host lookup and a socket
     * timeout each get their own connection error, and anything else is wrapped as a generic
     * Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t){
            is UnknownHostException -> {
                callback(Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost( t )
                )))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout( t
                    )
                )))
            } else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
