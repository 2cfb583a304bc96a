/*
 * Turns the outcome of the user-migration Retrofit call into a Result and hands it to the supplied
 * callback. onResponse sorts responses by HTTP status and, for other errors, by the "message"
 * field of the JSON error body. onFailure maps transport exceptions to connection errors. Each
 * path calls the callback exactly once.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.MigrationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MigrateUserCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The body is read only for successful responses, and for a Unit call it may be null even
        // then.
        val responseContent = if (response.isSuccessful) response.body() else null
        val code = response.raw().code

        // The next branch handles 2xx responses with no body, so any 2xx status ends as success.
        val requestResult = if (responseContent != null && code in 200..299) {
            Result.success(responseContent)
        }
        else if (code in 200..299 && Unit::class == Unit::class) {
            Result.success(Unit)
        }
        else if (code == 401) {
            Result.failure(AuthenticationError.Unauthorized)
        }
        else if (code == 408) {
            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
        }
        else {
            // string() consumes the error body, so it is read once and reused below.
            val reason = response.errorBody()?.string()
            var parsedReason: JsonElement? = null
            // If the body is not JSON, has a non-object root or has a non-string message, the
            // exception is logged and both values stay null.
            val errorMessage = try {
                val parsedJson = JsonParser.parseString(reason)
                parsedReason = parsedJson
                parsedJson?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                parsedReason = null
                null
            }

            // Any 5xx is a server error whether or not a message was parsed, so 503 with
            // {"message":"down"} gives ServerError(body, "down").
            if (code in 500 .. 599) {
                Result.failure(NetworkServiceError.ServerError(reason, errorMessage))
            }
            else if (errorMessage == null) {
                Result.failure(NetworkServiceError.InvalidResponse(code, reason, parsedReason, null))
            }
            else if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                Result.failure(AuthenticationError.Unauthorized)
            }
            else {
                val error = when (errorMessage.uppercase()) {
                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> MigrationError.MissingValueForUid
                    ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> MigrationError.NoMigrationNeeded
                    else -> null
                }
                // Returns after reporting so the callback at the end does not fire a second time.
                error?.let{
                    callback(Result.failure(it))
                    return
                }
                Result.failure(NetworkServiceError.InvalidResponse(code, reason, parsedReason, errorMessage))
            }
        }

        callback(requestResult)
    }

    /**
     * Host-resolution and socket-timeout failures keep the exception as their cause, and
     * everything else becomes a generic Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        }
        else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        }
        else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
