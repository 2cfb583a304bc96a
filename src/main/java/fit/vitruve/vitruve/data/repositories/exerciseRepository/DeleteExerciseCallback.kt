/*
 * Turns the Retrofit outcome of a Unit-returning delete request into one Result for the stored
 * callback. onResponse sorts by HTTP status first. It reads and parses the error body as JSON only
 * for statuses other than 2xx, 401 and 408. onFailure sorts transport exceptions. Each path
 * invokes the callback exactly once.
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

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteExerciseCallback(
    private val callback: (Result<Unit>) -> Unit
): Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // Status comes from the raw OkHttp response. isSuccessful holds for 200..299 only, so
        // outside that range the body is null.
        val code = response.raw().code
        var responseOutput = if(response.isSuccessful) response.body() else null

        // A 2xx with no body, such as a 204, still counts as success with Unit.
        val valueToReturn = if (responseOutput == null && code in 200..299 && Unit::class == Unit::class) {
            Result.success(Unit)
        } else if (responseOutput != null && code in 200..299) {
            Result.success(responseOutput)
        } else {
            when (code) {
                401 -> Result.failure(AuthenticationError.Unauthorized)
                // 401 and 408 are decided from the status alone, so their error body is never
                // read.
                408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                else -> {
                    val errorBody = response.errorBody()?.string()
                    // Parses the error body and reads its top-level "message" string. Malformed
                    // JSON or a non-object body throws; the exception is caught, recorded to
                    // Crashlytics and gives null for both values.
                    val messageMaybe = {
                        var message: String?
                        var json: JsonElement?

                        try {
                            json = JsonParser.parseString(errorBody)
                            message = json.asJsonObject["message"]?.asString
                        } catch (exception: Throwable) {
                            json = null
                            message = null
                            Firebase.crashlytics.recordException(exception)
                        }

                        Pair(json, message)
                    }()

                    // Order matters: any 5xx becomes ServerError even if its message would match
                    // UNAUTHORIZED. For example, a 400 whose message does not start with that
                    // value ends as InvalidResponse carrying code, body, JSON and message.
                    when {
                        code in 500..599 -> Result.failure(NetworkServiceError.ServerError(errorBody, messageMaybe.second))
                        messageMaybe.second == null -> {
                            Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, messageMaybe.first, null))
                        }
                        // Case-insensitive prefix match against the UNAUTHORIZED raw value.
                        messageMaybe.second!!.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(AuthenticationError.Unauthorized)
                        else -> {
                            callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, messageMaybe.first, messageMaybe.second)))
                            // The callback is invoked here, so this branch returns before the
                            // shared callback call at the end.
                            return
                        }
                    }
                }
            }
        }

        callback(valueToReturn)
    }

    /**
     * These failures have no HTTP response. Host resolution and socket timeouts get their own
     * ConnectionFailure cases; anything else is wrapped as NetworkServiceError.Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

}
