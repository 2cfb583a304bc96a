/*
 * Turns Retrofit's outcome for the muscles request into a Result for the caller. A 2xx response
 * with a non-null body becomes success. Otherwise the status code chooses the error: 401 and 408
 * map directly, 5xx becomes a server error, and other codes are classified from the "message"
 * field of the JSON error body. Failures with no HTTP response reach onFailure and are mapped by
 * exception type. Every path ends in one callback invocation.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MusclesResponseCallback(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit
) : Callback<List<ExerciseMuscle>> {

    override fun onResponse(
        call: Call<List<ExerciseMuscle>>,
        response: Response<List<ExerciseMuscle>>
    ) {
        var success = false
        val returnType: Class<*> = List::class.java
        val completion = callback
        val rawCode = response.raw().code
        // body() is read only for successful responses, so an error response leaves returnValue
        // null and cannot count as success below.
        val returnValue = if (response.isSuccessful) response.body() else null
        if (returnType == Unit::class.java) {
            if (rawCode in 200..299) {
                success = true
            }
        } else {
            // Success needs both a non-null body and a 2xx raw code; e.g. a 204, whose body() is
            // null, falls through to error mapping.
            success = returnValue != null && rawCode in 200..299
        }
        if (success) {
            completion(Result.success(returnValue!!))
            return
        }
        var error: Throwable? = null
        // 401 and 408 are mapped without reading the error body; every other code parses it.
        when (rawCode) {
            401 -> {
                error = AuthenticationError.Unauthorized
            }
            408 -> {
                error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            }
            else -> {
                // The error body can be read only once, so its text is kept and reused for JSON
                // parsing and for the error objects.
                val rawErrorMessage = response.errorBody()?.string()
                var errorJson: JsonElement? = null
                var message: String? = null
                // Any throwable from parsing or from reading the field, e.g. a body that is not a
                // JSON object, is recorded to Crashlytics and the message is treated as absent.
                try {
                    errorJson = JsonParser.parseString(rawErrorMessage)
                    message = errorJson?.asJsonObject?.get("message")?.asString
                } catch (crashlyticsException: Throwable) {
                    Firebase.crashlytics.recordException(crashlyticsException)
                    errorJson = null
                    message = null
                }
                // A 5xx always becomes ServerError, with the raw body and any parsed message,
                // whether or not a message was found.
                if (rawCode in 500..599) {
                    error = NetworkServiceError.ServerError(rawErrorMessage, message)
                } else if (message != null) {
                    val uppercaseErrorMessage = message.uppercase()
                    val uppercaseUnauthorizedErrorMessage =
                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                    // A message starting with the UNAUTHORIZED raw value, ignoring case, is
                    // treated like a 401 even under another status code such as 403.
                    error = if (uppercaseErrorMessage.startsWith(prefix = uppercaseUnauthorizedErrorMessage)) {
                        AuthenticationError.Unauthorized
                    } else {
                        NetworkServiceError.InvalidResponse(
                            statusCode = rawCode,
                            rawErrorMessage = rawErrorMessage,
                            messageField = errorJson,
                            message = message
                        )
                    }
                } else {
                    // With no usable message, the status code, raw body and parsed JSON (null when
                    // parsing failed) are still passed on.
                    error = NetworkServiceError.InvalidResponse(
                        statusCode = rawCode,
                        rawErrorMessage = rawErrorMessage,
                        messageField = errorJson,
                        message = null
                    )
                }
            }
        }
        // Every branch of the when above assigns error, so the non-null assertion holds.
        completion(Result.failure(error!!))
    }

    /**
     * Retrofit calls this when no HTTP response arrived. DNS failures and socket timeouts get
     * specific connection errors, and anything else is wrapped as a generic Failure.
     */
    override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) {
        if (t is UnknownHostException) {
            val connectionError =
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            callback(Result.failure(connectionError))
            return
        }
        if (t is SocketTimeoutException) {
            val connectionError = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            callback(Result.failure(connectionError))
            return
        }
        callback(Result.failure(NetworkServiceError.Failure(t)))
    }
}
