/*
 * Maps the outcome of the migration call issued after a token refresh to one Result for the stored
 * callback, with the same rules as MigrateUserCallback. Codes 2xx, 401 and 408 are settled from
 * the status. Other codes trigger JSON parsing of the error body, followed by server,
 * authorization and migration-specific mapping. onFailure sorts transport exceptions, and every
 * branch in both methods invokes the callback once and then ends.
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

class MigrateUserCallbackAfterRefresh(
    private val callback: (Result<Unit>) -> Unit
) : retrofit2.Callback<Unit> {

    override fun onResponse(call: retrofit2.Call<Unit>, response: retrofit2.Response<Unit>) {
        // Success needs only a status between 200 and 299 inclusive; e.g. 204 with no body still
        // succeeds.
        if (response.raw().code in 200 .. 299) {
            callback(Result.success(Unit))
            return
        }
        if (response.raw().code == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }
        // The timeout carries no cause here, which tells it apart from the SocketTimeoutException
        // case in onFailure.
        if (response.raw().code == 408) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(
                            cause = null
                        )
                    )
                )
            )
            return
        }

        // Read once into a string because the response body stream cannot be consumed twice.
        val errorBodyString = response.errorBody()?.string()
        var errorMessage: String? = null
        var errorJson : JsonElement? = null
        // If parsing or field access throws, the exception goes to Crashlytics and the code
        // continues with errorJson and errorMessage both null, so a garbled body never aborts the
        // mapping.
        try {
            errorJson = JsonParser.parseString(errorBodyString)
            errorMessage = errorJson?.asJsonObject?.get("message")?.asString
        } catch (e : Throwable) {
            Firebase.crashlytics.recordException(e)
            errorJson = null
        }

        // Any 5xx, e.g. 503, becomes ServerError; the positional argument is the raw body string.
        if (response.raw().code in 500 .. 599) {
            callback(
                Result.failure(
                    NetworkServiceError.ServerError(
                        errorBodyString,
                        errorMessage = errorMessage
                    )
                )
            )
            return
        }

        // The positional arguments are the raw body string and the parsed JSON, which may itself
        // be null.
        if (errorMessage == null) {
            callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        httpCode = response.raw().code,
                        errorBodyString,
                        errorJson,
                        errorMessage = null
                    )
                )
            )
            return
        }

        else if (errorMessage.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))) {
            // Matches when the uppercased message starts with the uppercased UNAUTHORIZED raw
            // value, so letter case and trailing words do not matter.
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        else {
            // Only two whole-message texts map to MigrationError; comparison is against the
            // uppercased message, so any other text yields null here.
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
            // A recognised migration text ends the method; otherwise the message is preserved in
            // InvalidResponse below.
            if (errorMsg != null) {
                callback(Result.failure(errorMsg))
                return
            }
            callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        httpCode = response.raw().code,
                        errorBodyString,
                        errorJson,
                        errorMessage = errorMessage
                    )
                )
            )
            return
        }
    }

    override fun onFailure(
        call: retrofit2.Call<Unit>,
        t: Throwable
    ) {
        // UnknownHostException means the host name could not be resolved, which is reported as
        // CannotResolveHost with the exception attached.
        if (t is UnknownHostException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(
                            cause = t
                        )
                    )
                )
            )
        } else if (t is SocketTimeoutException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(
                            cause = t
                        )
                    )
                )
            )
        } else {
            // Exceptions of any other type, e.g. an IOException from a dropped connection, are
            // wrapped as Failure without further classification.
            callback(
                Result.failure(
                    NetworkServiceError.Failure(t)
                )
            )
        }
    }

}
