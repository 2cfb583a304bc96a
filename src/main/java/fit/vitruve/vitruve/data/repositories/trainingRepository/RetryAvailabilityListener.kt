/*
 * Retries a personal record request after the backend's availability is known and turns the
 * outcome into a Result for the caller's callback. RetryAvailabilityListener receives the
 * availability flag. False reports an unreachable server at once, and true enqueues the prepared
 * call with RetryUserPersonalRecordValueCallback. That callback turns a 2xx response with a body
 * into success, maps HTTP error codes and JSON error bodies to typed errors, and maps transport
 * exceptions to connection failures. Every branch calls the callback once and then stops.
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
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RetryAvailabilityListener(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Call<UserPersonalRecordValue>
) : (Boolean) -> Unit {
    /**
     * Called with the backend availability result, and the call is only enqueued when it is true.
     */
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            // Without this return the call would still be sent after the failure was already
            // reported.
            return
        }

        call.enqueue(RetryUserPersonalRecordValueCallback(callback))
    }
}

private class RetryUserPersonalRecordValueCallback(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit
) : Callback<UserPersonalRecordValue> {
    override fun onResponse(call: Call<UserPersonalRecordValue>, response: Response<UserPersonalRecordValue>) {
        // The raw HTTP status drives every branch below, including for unsuccessful responses.
        val code = response.raw().code
        // The body is only read for successful responses, and the error body is read separately
        // further down.
        val body = if (response.isSuccessful) response.body() else null

        // Applies only when the response type is Unit, where any 2xx status counts as success
        // without needing a body.
        if (UserPersonalRecordValue::class.java == Unit::class.java && code in 200..299) {
            @Suppress("CAST_NEVER_SUCCEEDS")
            callback(Result.success(Unit as UserPersonalRecordValue))
            return
        }
        // A 2xx response with a null body, such as a 204 with no content, skips this and falls
        // through to the error mapping.
        if (body != null && code in 200..299) {
            callback(Result.success(body))
            return
        }

        // Maps the failed response to an error, using the "message" field of the JSON error body when present.
        val failure: Throwable = when (code) {
            // 401 maps straight to Unauthorized without reading the error body.
            401 -> AuthenticationError.Unauthorized
            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            else -> {
                val errorResponseBody: ResponseBody? = response.errorBody()
                val errorBody: String? = errorResponseBody?.string()
                var element: JsonElement?
                var message: String?
                try {
                    // Non-JSON text, or JSON that is not an object, throws here, and the catch
                    // records it and leaves both element and message null.
                    element = JsonParser.parseString(errorBody)
                    message = element?.asJsonObject?.get("message")?.asString
                } catch (exception: Throwable) {
                    Firebase.crashlytics.recordException(exception)
                    element = null
                    message = null
                }

                // Any 5xx becomes ServerError whatever the message holds, keeping the raw body and
                // any parsed message.
                if (code in 500..599) {
                    NetworkServiceError.ServerError(errorBody, message)
                } else if (message == null) {
                    NetworkServiceError.InvalidResponse(code, errorBody, element, null)
                } else if (message.uppercase(Locale.ROOT)
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                ) {
                    AuthenticationError.Unauthorized
                } else {
                    NetworkServiceError.InvalidResponse(code, errorBody, element, message)
                }
            }
        }
        callback(Result.failure(failure))
    }

    /**
     * Handles failures where no HTTP response arrived: an unresolvable host and a socket timeout
     * become connection errors, and anything else is wrapped as Failure.
     */
    override fun onFailure(call: Call<UserPersonalRecordValue>, t: Throwable) {
        val error: Throwable = when (t) {
            is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            else -> NetworkServiceError.Failure(t)
        }
        callback(Result.failure(error))
    }
}
