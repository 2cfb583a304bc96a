/*
 * Translates the Retrofit outcome of a delete-training request into a Result for the caller's
 * callback. onResponse treats any 2xx status as success. It maps other statuses, plus the
 * "message" field of the JSON body, to authentication or network-service errors. onFailure maps
 * transport exceptions to connection errors.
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

class DeleteTrainingResponseCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit>{
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val code = response.raw().code
        // Uses the raw HTTP code, so a 204 with no body counts as success just like a 200.
        if (code in 200 until 300) {
            callback(Result.success(Unit))
            return
        }

        // Maps the status code and the "message" field of the error body to an error
        val failure: Throwable = when (code) {
            401 -> AuthenticationError.Unauthorized
            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            else -> {
                // The body text is read once here and reused both for parsing and inside the
                // resulting error objects.
                val errorBody = response.errorBody()?.string()
                var element: JsonElement?
                var message: String?
                try {
                    element = JsonParser.parseString(errorBody)
                    message = element?.asJsonObject?.get("message")?.asString
                } catch (t: Throwable) {
                    // A body that is not a JSON object, or whose message is not a string, ends up
                    // here and is treated as having no message.
                    Firebase.crashlytics.recordException(t)
                    element = null
                    message = null
                }
                when {
                    // 5xx is checked first, so a server error never becomes Unauthorized even if
                    // its message says so.
                    code in 500 until 600 -> NetworkServiceError.ServerError(errorBody, message)
                    message == null -> NetworkServiceError.InvalidResponse(code, errorBody, element, null)
                    // Matches the prefix without regard to case. A 403 whose message begins with
                    // the UNAUTHORIZED raw value in any letter case therefore maps to
                    // Unauthorized, like a 401.
                    message.uppercase(Locale.ROOT)
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> AuthenticationError.Unauthorized
                    else -> NetworkServiceError.InvalidResponse(code, errorBody, element, message)
                }
            }
        }
        callback(Result.failure(failure))
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Unresolved hosts and socket timeouts become specific connection failures that carry the
        // cause; every other throwable is wrapped as a generic Failure.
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
