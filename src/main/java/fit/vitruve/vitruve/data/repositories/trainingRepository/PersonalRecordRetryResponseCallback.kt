/*
 * Turns a Retrofit response or transport failure for the personal-record request into a Result for
 * the caller. Responses are sorted by status first. A 2xx with a body succeeds, and 401 and 408
 * map straight to their errors. Everything else has its error body parsed as JSON to read a
 * message field. The raw body, the parsed element and the message go into the error, and a message
 * beginning with the unauthorized text becomes an authentication error.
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
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Enqueue callback implementation for getUserPersonalRecordValue.
 */
class PersonalRecordRetryResponseCallback(private val callback: (result: Result<UserPersonalRecordValue>) -> Unit) : Callback<UserPersonalRecordValue> {
    override fun onResponse(call: Call<UserPersonalRecordValue>, response: Response<UserPersonalRecordValue>) {
        val status = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
        when {
            // True only when UserPersonalRecordValue is Unit itself; for any other type the body
            // branch below decides.
            UserPersonalRecordValue::class == Unit::class && status in 200..<300 -> {
                // Unit return type detected - return Unit
                @Suppress("UNCHECKED_CAST")
                callback(Result.success(Unit as UserPersonalRecordValue))
            }
            // A 2xx with no body skips this branch and ends in the else branch as InvalidResponse,
            // because no message can be read from it.
            body != null && status in 200..<300 ->
                callback(Result.success(body))
            status == 401 ->
                callback(Result.failure(AuthenticationError.Unauthorized))
            status == 408 ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            else -> {
                // Read into a string once, because an OkHttp response body can be consumed only a
                // single time.
                val errorBody = response.errorBody()?.string()
                var jsonElement: JsonElement?
                var message: String?
                try {
                    jsonElement = JsonParser.parseString(errorBody)
                    message = jsonElement?.asJsonObject?.get("message")?.asString
                } catch (t: Throwable) {
                    Firebase.crashlytics.recordException(t)
                    // Reset so that JSON which parsed but is not an object with a string message
                    // is not passed on as the element.
                    jsonElement = null
                    message = null
                }
                when {
                    // Example: a 503 becomes ServerError even when the body carries a message.
                    status in 500..<600 ->
                        callback(Result.failure(NetworkServiceError.ServerError(errorBody, message)))
                    message == null ->
                        callback(Result.failure(NetworkServiceError.InvalidResponse(status, errorBody, jsonElement, null)))
                    // The prefix match ignores case, so the message only needs to begin with the
                    // unauthorized text in any casing.
                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                        callback(Result.failure(AuthenticationError.Unauthorized))
                    else ->
                        callback(Result.failure(NetworkServiceError.InvalidResponse(status, errorBody, jsonElement, message)))
                }
            }
        }
    }

    override fun onFailure(call: Call<UserPersonalRecordValue>, throwable: Throwable) {
        // Host-resolution failures and socket timeouts get specific connection errors; any other
        // throwable is wrapped as a generic failure.
        when (throwable) {
            is UnknownHostException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(throwable))))
            is SocketTimeoutException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(throwable))))
            else ->
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
        }
    }
}
