/*
 * Turns the Retrofit outcome of the fallback delete call into a Result for callback. Transport
 * exceptions become ConnectionError or Failure, any 2xx is success, and 401 and 408 map directly.
 * Other codes are classified from the message field of the JSON error body. Each path invokes
 * callback once.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal class DeleteUserFallbackResponseCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {
    /**
     * Only the exception type matters: unknown host and socket timeout get their own
     * ConnectionFailure cases, and anything else is wrapped as Failure.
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

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val code = response.raw().code
        val responseBody: Unit? = if (response.isSuccessful) response.body() else null

        when {
            // A Unit response has no body, so any 2xx code counts as success
            Unit::class == Unit::class && code in 200..299 -> {
                callback(Result.success(Unit))
            }

            responseBody != null && code in 200..299 -> {
                callback(Result.success(responseBody))
            }

            code == 401 -> {
                callback(Result.failure(AuthenticationError.Unauthorized))
            }

            code == 408 -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            }

            else -> {
                // ResponseBody.string() consumes the body, so it is read once and message is
                // reused by every error below.
                val message = response.errorBody()?.string()
                var jsonResponse: JsonElement? = null
                // A JSON object body gives its message field, e.g. {"message":"x"} gives x, and an
                // object without the field gives null. A body such as [1] throws, is recorded, and
                // leaves both values null.
                val specificError = try {
                    jsonResponse = JsonParser.parseString(message)
                    jsonResponse?.asJsonObject?.get("message")?.asString
                } catch (exception: Throwable) {
                    Firebase.crashlytics.recordException(exception)
                    jsonResponse = null
                    null
                }

                // 5xx is checked before the message, so a 503 whose message starts with the
                // unauthorized text is still a ServerError.
                if (code in 500..599) {
                    callback(Result.failure(NetworkServiceError.ServerError(message, specificError)))
                } else if (specificError == null) {
                    callback(Result.failure(NetworkServiceError.InvalidResponse(code, message, jsonResponse, null)))
                } else if (specificError.uppercase().startsWith(
                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                    )
                ) {
                    callback(Result.failure(AuthenticationError.Unauthorized))
                } else {
                    // Only an exact match with NO_DATA_IN_REALTIME_DB's rawValue becomes
                    // NoMigrationNeeded. Any other message becomes InvalidResponse carrying it.
                    val error = when (specificError.uppercase()) {
                        ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> MigrationError.NoMigrationNeeded
                        else -> null
                    }
                    if (error != null) {
                        callback(Result.failure(error))
                    } else {
                        callback(Result.failure(NetworkServiceError.InvalidResponse(code, message, jsonResponse, specificError)))
                    }
                }
            }
        }
    }
}
