/*
 * Maps the outcome of an asynchronous Retrofit call with no payload onto one Result<Unit> for
 * callback. onResponse handles HTTP replies: any 2xx status succeeds, 401 and 408 get fixed
 * errors, and other statuses are classified from the error body's JSON "message" field. onFailure
 * classifies transport exceptions by type.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonObject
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

class MigrationResponseCallback(
    private val callback: (Result<Unit>) -> Unit,
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // extract response data
        val statusCode = response.raw().code
        // Retrofit fills body() only for successful responses; error payloads have to be read from
        // errorBody().
        val body = if (response.isSuccessful) response.body() else null
        // the response is as expected
        if (Unit::class == Unit::class && statusCode in 200..299) {
            callback(Result.success(Unit))
            return
        }
        // there's success and the backend responded with a body
        if (body != null) {
            if (statusCode in 200..299) {
                callback(Result.success(Unit))
                return
            }
        }
        // the request could not execute successfully
        val errorMessage: Result<Unit> = when (statusCode) {
            401 -> Result.failure(AuthenticationError.Unauthorized)
            // request timeout
            408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            // attempts to decode the error in order to identify the error message
            else -> {
                val errorBody = response.errorBody()
                // An OkHttp body can be consumed only once, so the string is read a single time
                // and reused for parsing and for the error values.
                val jsonString = errorBody?.string()
                var json: JsonObject? = null
                // attempt to parse the Json from the response
                val errorMessage = try {
                    // json is assigned before the message lookup, so a body that parses but has no
                    // string "message" still keeps its parsed object.
                    json = JsonParser.parseString(jsonString).asJsonObject
                    json?.get("message")?.asString
                } catch (e: Throwable) {
                    // A parse failure, such as a non-JSON body, is logged to Crashlytics and
                    // treated as no message.
                    Firebase.crashlytics.recordException(e)
                    null
                }
                // a server error occurred
                if (statusCode in 500..599) {
                    // For example, a 503 with body {"message":"down"} gives ServerError holding
                    // that raw string and "down".
                    val networkError = NetworkServiceError.ServerError(jsonString, errorMessage)
                    Result.failure(networkError)
                } else {
                    if (errorMessage == null) {
                        // A non-5xx status with no readable message, such as a 404 with an HTML
                        // body, becomes InvalidResponse with the status, raw body and any parsed
                        // JSON.
                        val invalidResponse = NetworkServiceError
                            .InvalidResponse(statusCode, jsonString, json, null)
                        Result.failure(invalidResponse)
                    } else {
                        // This is a case-insensitive prefix match, so a message that starts with
                        // the unauthorized raw value in any letter case maps to Unauthorized.
                        if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                            Result.failure(AuthenticationError.Unauthorized)
                        } else {
                            // generate a migration error
                            val migrationError: MigrationError? = when (errorMessage.uppercase()) {
                                // Only the message is uppercased, so it must equal the stored raw
                                // value exactly after uppercasing to select a migration error.
                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                    MigrationError.MissingValueForUid
                                }
                                ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> {
                                    MigrationError.NoMigrationNeeded
                                }
                                else -> null
                            }
                            // the error message is a migration error
                            if (migrationError != null) {
                                // Migration errors and undocumented messages call back and return
                                // here, so they skip the shared callback call at the end.
                                callback(Result.failure(migrationError))
                                return
                            }
                            // the error message is not documented
                            callback(
                                Result.failure(NetworkServiceError.InvalidResponse(statusCode,
                                    jsonString, json, errorMessage)),
                            )
                            return
                        }
                    }
                }
            }
        }
        // return the error response
        callback(errorMessage)
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Host lookup failures and socket timeouts get their own ConnectionFailure wrapping the
        // exception; any other throwable becomes a generic Failure.
        when (t) {
            // unable to reach the internet
            is UnknownHostException -> {
                val cannotResolveHost = ConnectionFailure.CannotResolveHost(t)
                val connectionError = NetworkServiceError.ConnectionError(cannotResolveHost)
                callback(Result.failure(connectionError))
            }
            // a timeout occurred
            is SocketTimeoutException -> {
                val timeout = ConnectionFailure.Timeout(t)
                val connectionError = NetworkServiceError.ConnectionError(timeout)
                callback(Result.failure(connectionError))
            }
            // something unexpected happened
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
