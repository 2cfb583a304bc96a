/*
 * Turns the outcome of the Retrofit user-migration call into a single Result for the stored
 * callback. onResponse decides some statuses from the code alone. It parses the error body as JSON
 * only for the remaining statuses, then maps server errors, known message texts and everything
 * else to typed errors. onFailure handles calls that produced no HTTP response, sorting them by
 * exception type. Each path through either method invokes the callback once.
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
import java.util.Locale

class MigrateUserCallback(
    private val callback: (Result<Unit>) -> Unit
) : retrofit2.Callback<Unit> {

    override fun onResponse(call: retrofit2.Call<Unit>, response: retrofit2.Response<Unit>) {
        // Any 2xx status counts as success; the Unit body is never inspected.
        if (response.raw().code in 200 .. 299) {
            callback(Result.success(Unit))
            return
        }
        // 401 and 408 are decided from the status alone, before the error body is read.
        if (response.raw().code == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }
        // A 408 is reported in the same shape as a socket timeout from onFailure, but with a null
        // cause because no exception exists.
        if (response.raw().code == 408) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        connectionFailure = ConnectionFailure.Timeout(
                            cause = null
                        )
                    )
                )
            )
            return
        }

        // Null when there is no error body; an OkHttp body can be read only once, so the string is
        // kept and reused below.
        val errorBodyString = response.errorBody()?.string()
        var errorMessage: String? = null
        var errorJson : JsonElement? = null
        // Text that is not JSON, a value that is not an object, or a message that cannot be read
        // as a string is recorded to Crashlytics and leaves both values null; {"message":"abc"}
        // yields errorMessage "abc".
        try {
            errorJson = JsonParser.parseString(errorBodyString)
            errorMessage = errorJson?.asJsonObject?.get("message")?.asString
        } catch (e : Throwable) {
            Firebase.crashlytics.recordException(e)
            errorJson = null
        }

        // Checked after parsing, so ServerError carries the raw body and any message, even one
        // that would match a known text below.
        if (response.raw().code in 500 .. 599) {
            callback(
                Result.failure(
                    NetworkServiceError.ServerError(
                        errorBody = errorBodyString,
                        errorMessage = errorMessage
                    )
                )
            )
            return
        }

        // Other statuses, e.g. 400 or 404, with no readable message keep the code and both body
        // forms in InvalidResponse.
        if (errorMessage == null) {
            callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        httpCode = response.raw().code,
                        rawErrorBody = errorBodyString,
                        parsedErrorBody = errorJson,
                        errorMessage = null
                    )
                )
            )
            return
        }

        else if (errorMessage.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))) {
            // This is a case-insensitive prefix match, so a message starting with UNAUTHORIZED's
            // raw value and followed by extra detail is treated like a 401, whatever the status
            // code.
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        else {
            // This is an exact match against the uppercased message, so it hits only when the
            // rawValue constants are uppercase, and any trailing text prevents a match.
            val errorMsg = when (errorMessage.uppercase(Locale.ROOT)) {
                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                    MigrationError.MissingValueForUid
                }
                ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> {
                    MigrationError.NoMigrationNeeded
                }
                else -> {
                    null
                }
            }
            if (errorMsg != null) {
                callback(Result.failure(errorMsg))
                return
            }
            // Unmatched messages stay in InvalidResponse along with the status and body.
            callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        httpCode = response.raw().code,
                        rawErrorBody = errorBodyString,
                        parsedErrorBody = errorJson,
                        errorMessage = errorMessage
                    )
                )
            )
            return
        }
    }

    /**
     * Reached when no HTTP response exists: DNS failures and socket timeouts get their own
     * ConnectionFailure with the exception as cause, and anything else is wrapped unchanged.
     */
    override fun onFailure(
        call: retrofit2.Call<Unit>,
        t: Throwable
    ) {
        if (t is UnknownHostException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        connectionFailure = ConnectionFailure.CannotResolveHost(
                            cause = t
                        )
                    )
                )
            )
        } else if (t is SocketTimeoutException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        connectionFailure = ConnectionFailure.Timeout(
                            cause = t
                        )
                    )
                )
            )
        } else {
            callback(
                Result.failure(
                    NetworkServiceError.Failure(error = t)
                )
            )
        }
    }

}
