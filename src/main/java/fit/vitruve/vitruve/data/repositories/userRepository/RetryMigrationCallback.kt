/*
 * Turns the reply to the enqueued migration request into one Result<Unit> passed to the callback.
 * Retrofit calls onResponse for any HTTP reply and onFailure for transport errors. onResponse
 * accepts 2xx and maps 401 and 408 by code alone. For other codes it reads the error body, takes a
 * "message" field from it, and classifies the failure by status range and message text.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("MagicNumber")
internal class RetryMigrationCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val responseCode = response.raw().code
        val body = if (response.isSuccessful) {
            response.body()
        } else null
        // The first condition is always true, so every status from 200 to 299 succeeds here
        // whatever the body holds; all other codes reach the else branch.
        when {

            // we cannot get the body because there is no body when Unit.class
            Unit::class == Unit::class
                    && (responseCode in 200..299)
                -> callback.invoke(Result.success(Unit))
            body != null
                    && (responseCode in 200..299)
                -> callback.invoke(Result.success(Unit))
            else -> {
                // For 401 and 408 the error body is never read, and the timeout carries a null
                // cause because no exception exists on this path.
                val result: Result<Unit> = when (response.raw().code) {
                    401 -> Result.failure(AuthenticationError.Unauthorized)
                    408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    else -> {
                        // The error body can be consumed only once, so its text is kept and passed
                        // into every error built below.
                        val errorBodyString = response.errorBody()?.string()
                        var message: String? = null
                        // Any throwable from parsing or from reading message, such as a non-JSON
                        // body or a root that is not an object, is recorded to Crashlytics and
                        // leaves both parsedError and message null.
                        val parsedError: JsonElement? = try {
                            JsonParser.parseString(
                                errorBodyString
                            )
                                .also {
                                    message = it?.asJsonObject?.get("message")?.asString
                                }
                        } catch (error: Throwable) {
                            Firebase.crashlytics.recordException(error)
                            null
                        }
                        when {
                            // Codes from 500 to 599 take precedence over the message text, so a
                            // 503 whose body mentions unauthorized is still a ServerError.
                            responseCode in 500..599
                            -> Result.failure(
                                NetworkServiceError.ServerError(
                                    errorBodyString,
                                    message
                                )
                            )

                            // Example: a 400 whose body is plain text fails parsing, so it ends
                            // here as InvalidResponse(400, body, null, null).
                            message == null
                            -> Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    responseCode,
                                    errorBodyString,
                                    parsedError,
                                    message
                                )
                            )

                            // This is a case-insensitive prefix match, so extra text after the
                            // expected message still maps to AuthenticationError.Unauthorized.
                            message!!.uppercase(Locale.ROOT)
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                            -> Result.failure(AuthenticationError.Unauthorized)

                            else -> {
                                var migrationError: MigrationError? = null
                                // The uppercased message must equal a raw value exactly, and the
                                // raw values are compared unchanged; an unmatched message leaves
                                // migrationError null and falls back to InvalidResponse.
                                when (message!!.uppercase(Locale.ROOT)) {
                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                        migrationError = MigrationError.MissingValueForUid
                                    ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue ->
                                        migrationError = MigrationError.NoMigrationNeeded
                                }
                                migrationError?.let {
                                    Result.failure(it)
                                } ?: Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        responseCode,
                                        errorBodyString,
                                        parsedError,
                                        message
                                    )
                                )
                            }
                        }
                    }
                }
                callback.invoke(result)
            }
        }
    }

    /**
     * Unresolved hosts and socket timeouts become connection errors that carry the exception; any
     * other throwable is wrapped as a generic Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback.invoke(Result.failure((NetworkServiceError.Failure(t))))
            }
        }
    }
}
