/*
 * Maps the result of the main delete call, enqueued by DeleteUserConnectionCheck, into a Result
 * for callback. Network exceptions become ConnectionError or Failure. Any 2xx status counts as
 * success, 401 is Unauthorized and 408 is Timeout. Other statuses are classified by the message
 * field of the JSON error body. Every branch invokes callback once.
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

internal class DeleteUserResponseCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {
    /**
     * UnknownHostException and SocketTimeoutException map to CannotResolveHost and Timeout. Every
     * other throwable becomes a generic Failure.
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

            // Decided by status alone, before the error body is read.
            code == 401 -> {
                callback(Result.failure(AuthenticationError.Unauthorized))
            }

            code == 408 -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            }

            else -> {
                // The error body can be consumed only once, so message is read here and shared by
                // all later branches.
                val message = response.errorBody()?.string()
                var jsonResponse: JsonElement? = null
                // For {"message":"x"}, specificError is x. An object without that field yields
                // null. A missing or non-object body throws, is sent to Crashlytics, and leaves
                // jsonResponse and specificError null.
                val specificError = try {
                    jsonResponse = JsonParser.parseString(message)
                    jsonResponse?.asJsonObject?.get("message")?.asString
                } catch (exception: Throwable) {
                    Firebase.crashlytics.recordException(exception)
                    jsonResponse = null
                    null
                }

                // Server errors win over any message, e.g. 500 with an unauthorized-style message
                // still gives ServerError.
                if (code in 500..599) {
                    callback(Result.failure(NetworkServiceError.ServerError(message, specificError)))
                } else if (specificError == null) {
                    callback(Result.failure(NetworkServiceError.InvalidResponse(code, message, jsonResponse, null)))
                } else if (specificError.uppercase().startsWith(
                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                    )
                ) {
                    // Reached for non-5xx codes whose message starts with UNAUTHORIZED's rawValue
                    // in any letter case.
                    callback(Result.failure(AuthenticationError.Unauthorized))
                } else {
                    // The uppercased message must equal NO_DATA_IN_REALTIME_DB's rawValue to give
                    // NoMigrationNeeded. Otherwise InvalidResponse carries code, body, JSON and
                    // message.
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
