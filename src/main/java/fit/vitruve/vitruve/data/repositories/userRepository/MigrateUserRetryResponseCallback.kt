/*
 * Converts the outcome of a migration call into a Result<Unit> for callback. The conversion uses
 * the same rules as the inline callback in MigrateUserAfterTokenRefresh. Codes 2xx, 401 and 408
 * are mapped directly. Other codes have their error body parsed for a JSON message field, which
 * separates server errors, unauthorized messages, known migration errors and invalid responses.
 * Transport failures are mapped by exception type in onFailure.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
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

internal class MigrateUserRetryResponseCallback(
    private val callback: (Result<Unit>) -> Unit
): Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The code comes from the raw response, and the body is read only when the response is
        // successful.
        val code: Int = response.raw().code
        val body: Unit? = if (response.isSuccessful) response.body() else null

        val result: Result<Unit> =
            // A Unit response carries no body, so any 2xx code counts as success
            if (Unit::class == Unit::class && code in 200..299) {
                val rawValue = body ?: Unit
                Result.success(rawValue)
            } else if (body != null && code in 200..299) {
                Result.success(body)
            } else {
                // 401 and 408 skip body parsing; a 408 has no underlying exception, so Timeout
                // gets null.
                if (code == 401) {
                    Result.failure(AuthenticationError.Unauthorized)
                } else if (code == 408) {
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                } else {
                    // The error body string is read once here and reused both for parsing and in
                    // the error values below.
                    val body: String? = response.errorBody()?.string()
                    var jsonObject: JsonObject?

                    var messageStr: String? = null
                    var formattedResponse: JsonElement? = null

                    // A missing, non-JSON or non-object body, or a message that is not a string,
                    // is recorded and leaves messageStr null and formattedResponse null.
                    try {
                        formattedResponse = JsonParser.parseString(body)
                        jsonObject = formattedResponse.asJsonObject
                        messageStr = jsonObject["message"]?.asString
                    } catch (exception: Throwable)
                    {
                        Firebase.crashlytics.recordException(exception)
                        formattedResponse = null
                    }

                    // Every 5xx becomes ServerError even without a message; for example, 500 with
                    // an unparsable body gives ServerError(body, null).
                    if (code in 500..599) {
                        Result.failure(NetworkServiceError.ServerError(body, messageStr))
                    } else {
                        // Non-5xx responses without a message become InvalidResponse with the
                        // code, the raw body and any parsed JSON.
                        if (messageStr == null) {
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    body,
                                    formattedResponse,
                                    null
                                )
                            )
                        } else {
                            // Case-insensitive prefix match, so any message starting with the
                            // unauthorized phrase maps to Unauthorized.
                            if (messageStr.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                Result.failure(AuthenticationError.Unauthorized)
                            } else {
                                var error: MigrationError? = null
                                // The uppercased message must equal the rawValue exactly, so these
                                // two match only when the rawValue is itself uppercase.
                                if (messageStr.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue) {
                                    error = MigrationError.MissingValueForUid
                                } else if (messageStr.uppercase() == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue) {
                                    error = MigrationError.NoMigrationNeeded
                                }

                                // This branch calls callback itself and returns, skipping the
                                // final call so the callback fires once.
                                if (error != null) {
                                    this@MigrateUserRetryResponseCallback.callback(Result.failure(error))
                                } else {
                                    this@MigrateUserRetryResponseCallback.callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                code,
                                                body,
                                                formattedResponse,
                                                messageStr
                                            )
                                        )
                                    )
                                }

                                return
                            }
                        }
                    }
                }
            }
        this@MigrateUserRetryResponseCallback.callback(result)
    }

    override fun onFailure(call: Call<Unit>, throwable: Throwable) {
        // Host resolution failures and socket timeouts become specific ConnectionError cases;
        // anything else is wrapped as Failure.
        val error: NetworkServiceError = if (throwable is UnknownHostException) {
            NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(throwable))
        } else if (throwable is SocketTimeoutException) {
            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(throwable))
        } else {
            NetworkServiceError.Failure(throwable)
        }

        this@MigrateUserRetryResponseCallback.callback(Result.failure(error))
    }
}
