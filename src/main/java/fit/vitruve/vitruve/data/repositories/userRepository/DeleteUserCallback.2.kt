/*
 * Turns the Retrofit outcome of a user deletion request into a Kotlin Result and hands it to the
 * stored callback. onResponse sorts by HTTP status. A 2xx status is success, and 401 and 408 map
 * straight to fixed errors. Every other status has its error body parsed as JSON for a message
 * field, which picks between server, authentication, migration and generic invalid-response
 * errors. onFailure maps transport exceptions to connection errors.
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

/**
 * Instances are passed to Call.enqueue, which calls one of the two methods below with the
 * request's outcome.
 */
class DeleteUserCallback<T>(private val callback: (Result<T?>) -> Unit) : Callback<T> {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val responseCode = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
        when {
            // Any status from 200 to 299 takes this branch and reports success with Unit, cast
            // unchecked to T; the body is not read.
            Unit::class == Unit::class && (responseCode in 200..299) -> {
                @Suppress("UNCHECKED_CAST")
                return callback(Result.success(Unit as T))
            }
            body != null && responseCode in 200..299 -> {
                return callback(Result.success(body))
            }
            responseCode == 401 -> {
                return callback(Result.failure(AuthenticationError.Unauthorized))
            }
            // A 408 has no exception to attach, so the timeout error carries null, unlike the
            // SocketTimeoutException path in onFailure.
            responseCode == 408 -> {
                return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(
                    null
                ))))
            }
            else -> {
                // Read as text before parsing, so the raw body can still be passed along in
                // ServerError or InvalidResponse when it is not valid JSON.
                val errorBodyString = response.errorBody()?.string()
                var errorBodyJson: JsonElement?
                var errorMessage: String?
                try {
                    errorBodyJson = JsonParser.parseString(errorBodyString)
                    errorMessage = errorBodyJson?.asJsonObject?.get("message")?.asString
                } catch (exception: Throwable) {
                    // Any parse problem, such as a body that is not a JSON object, is logged and
                    // leaves both the JSON and the message null, so the status checks below still
                    // run.
                    Firebase.crashlytics.recordException(exception)
                    errorBodyJson = null
                    errorMessage = null
                }
                when { responseCode in 500..599 ->
                    return callback(Result.failure(NetworkServiceError.ServerError(errorBodyString, errorMessage)))

                    // A 5xx was already handled above whatever its message. Here, for example, a
                    // 404 whose JSON body lacks a message field ends as InvalidResponse(404, body,
                    // json, null).
                    errorMessage == null -> return callback(Result.failure(NetworkServiceError.InvalidResponse(responseCode, errorBodyString, errorBodyJson, null)))

                    // Prefix match ignoring case, so any status whose message begins with the
                    // UNAUTHORIZED raw value is treated like a 401.
                    errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> return callback(Result.failure(AuthenticationError.Unauthorized))

                    else -> {
                        // At this point, we have an unknown error. We return the generic one with what we got as information from the network layer
                        val migrationError = if (errorMessage.uppercase() == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue) MigrationError.NoMigrationNeeded else null
                        // NoMigrationNeeded is returned only when the uppercased message equals
                        // the NO_DATA_IN_REALTIME_DB raw value. Other messages fall through to
                        // InvalidResponse with the message kept.
                        if (null != migrationError) {
                            return callback(Result.failure(migrationError))
                        }
                        return callback(Result.failure<T>(NetworkServiceError.InvalidResponse(responseCode, errorBodyString, errorBodyJson, errorMessage)))
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        // Mapped on the exception's type. An unresolved host and a socket timeout become
        // connection errors carrying the exception, and anything else becomes a generic Failure.
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
