/*
 * Maps each Retrofit outcome of the user-migration request to a Result<Any> handed to the stored
 * callback. Successful status codes return first. Failure codes are sorted by status, then by the
 * message field of a JSON error body. Transport exceptions are sorted in onFailure.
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
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class MigrateUserRetryResponseCallback(val callback: (Result<Any>) -> Unit) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status comes from the raw OkHttp response, so it is available whether or not the
        // call succeeded.
        val code = response.raw().code
        val data = if (response.isSuccessful) response.body() else null

        // Unit::class compared with itself is always true, so a 204 or any other 2xx code reports
        // success with Unit.
        if (Unit::class == Unit::class && (code in 200..299)) {
            return callback(Result.success(Unit))
        }

        if (data != null && (code in 200..299)) {
            return callback.invoke(Result.success(data))
        }

        // For example, a 401 returns AuthenticationError.Unauthorized here even if its body
        // carries a message.
        when (code) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                return callback(Result.failure(AuthenticationError.Unauthorized))
            }

            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                return callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                    )
                )
            }
        }

        // The body is read once, before parsing; the raw text goes into ServerError and
        // InvalidResponse unchanged.
        val errorMessageString = response.errorBody()?.string()

        var jsonParsed: JsonElement? = null

        var errorMessage: String? = null

        try {
            jsonParsed = JsonParser.parseString(errorMessageString)

            errorMessage = jsonParsed?.asJsonObject?.get("message")?.asString

        } catch (error: Throwable) {
            Firebase.crashlytics.recordException(error)
            jsonParsed = null
            errorMessage = null
        }

        // 5xx is checked before the message, so a 500 gets ServerError whether or not the body
        // parsed.
        if (code in 500..599) {
            return callback(Result.failure(NetworkServiceError.ServerError(errorMessageString, errorMessage)))
        }

        // Reached for non-5xx codes, such as 404, whose body had no readable message.
        if (errorMessage == null) {
            return callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        code,
                        errorMessageString,
                        jsonParsed,
                        null
                    )
                )
            )
        }

        // For example, a message that starts with the unauthorized value in lower case still
        // yields AuthenticationError, since both sides are upper-cased before the prefix test.
        if (errorMessage.uppercase().startsWith(
                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
            )
        ) {
            return callback(Result.failure(AuthenticationError.Unauthorized))
        }

        // The upper-cased message must match exactly: the missing-fields value maps to
        // MissingValueForUid, and the no-data value maps to NoMigrationNeeded.
        val migrationError = when (errorMessage.uppercase()) {
            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> MigrationError.MissingValueForUid
            ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> MigrationError.NoMigrationNeeded
            else -> null
        }

        if (migrationError == null) {
            return callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        code,
                        errorMessageString,
                        jsonParsed,
                        errorMessage
                    )
                )
            )
        }

        // Known migration errors are reported as the failure itself, not wrapped in
        // NetworkServiceError.
        return callback(Result.failure(migrationError))
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        if (t is UnknownHostException)
            return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))

        (t as? SocketTimeoutException)?.let {
            return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        }

        return callback(Result.failure(NetworkServiceError.Failure(t)))
    }
}
