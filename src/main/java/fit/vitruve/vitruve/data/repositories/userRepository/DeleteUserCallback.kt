/*
 * Turns the outcome of a delete-user Retrofit call into a Result<Unit> and passes it to the
 * caller's callback. onResponse maps HTTP statuses and JSON error bodies to typed errors, and
 * onFailure maps transport exceptions. Both go through the private callback wrapper, which may
 * refresh the token and resend the request through DeleteUserRetryTokenHandler. That path builds a
 * new DeleteUserCallback with only the callback, so the request is retried at most once.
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
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref

/**
 * When callRef or repository is null, as with the defaults, every result goes straight to the
 * given callback.
 */
internal class DeleteUserCallback(
    callback: (Result<Unit>) -> Unit,
    callRef: Ref.ObjectRef<Call<Unit>>? = null,
    repository: DefaultUserRepository? = null,
    token: String = "",
) : Callback<Unit> {
    // Given the request's data (its first attempt), an unauthorized or 401/5xx failure forces a
    // token refresh and one retry of the request instead.
    private val callback: (Result<Unit>) -> Unit = { result ->
        val error = result.exceptionOrNull()
        if (repository != null && callRef != null && error != null && (error is AuthenticationError.Unauthorized ||
                error is NetworkServiceError.ServerError ||
                (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599)))
        ) getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
            true, DeleteUserRetryTokenHandler(callback, callRef, error, repository, token)
        ) else callback(result)
    }

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val statusCode = response.raw().code
        val responseBody = if (response.isSuccessful) response.body() else null
        val result = when {
            // Any 2xx status succeeds with Unit without reading the body, so a 204 with no content
            // still yields success.
            Unit::class == Unit::class && statusCode in 200..299 -> {
                Result.success(Unit)
            }
            responseBody != null && statusCode in 200..299 -> {
                Result.success(responseBody)
            }
            else -> Result.failure(
                when (statusCode) {
                    // A 401 skips body parsing, and the wrapper treats Unauthorized as a cue to
                    // refresh the token and retry.
                    401 -> {
                        AuthenticationError.Unauthorized
                    }
                    // A 408 maps to Timeout with no cause because no exception exists here, unlike
                    // the SocketTimeoutException path in onFailure.
                    408 -> {
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(cause = null)
                        )
                    }
                    else -> {
                        /* The message and details of the error response. */
                        val errorBody = response.errorBody()?.string()

                        /* Parse a server error provided the response body. */
                        var json: JsonElement? = null
                        // If the body is null, is not JSON, or is not a JSON object, the parse or
                        // cast throws and the catch yields no message. A missing message field
                        // yields null without throwing.
                        val serverError = try {
                            json = JsonParser.parseString(errorBody)
                            /* Read the `message` field of the error response body. */
                            json?.asJsonObject?.get("message")?.asString
                        } catch (cause: Throwable) {
                            // Parsing problems are only reported to Crashlytics. json is cleared
                            // so that a body which parsed but was not an object, such as a JSON
                            // array, does not reach InvalidResponse.
                            Firebase.crashlytics.recordException(cause)
                            json = null
                            null
                        }

                        when {
                            // A 5xx becomes ServerError whether or not a message was found, e.g.
                            // 503 with {"message":"down"} carries the raw body and "down".
                            statusCode in 500..599 -> {
                                NetworkServiceError.ServerError(
                                    errorBody,
                                    serverError
                                )
                            }
                            serverError != null -> {
                                // Uppercasing with Locale.ROOT makes the prefix test
                                // case-insensitive whatever the device language.
                                val message = serverError.uppercase(locale = Locale.ROOT)
                                if (message.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(locale = Locale.ROOT))) {
                                    AuthenticationError.Unauthorized
                                } else if (message.uppercase(Locale.ROOT) == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue) {
                                    // A message equal to the NO_DATA_IN_REALTIME_DB raw value maps
                                    // to a migration result, not a network error.
                                    MigrationError.NoMigrationNeeded
                                } else {
                                    // Any other message keeps the status, raw body, parsed JSON
                                    // and message, e.g. 400 with {"message":"bad"} gives
                                    // InvalidResponse(400, body, json, "bad").
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        errorBody,
                                        json,
                                        serverError
                                    )
                                }
                            }
                            else -> {
                                /* no `message` field in the error response body */
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    errorBody,
                                    json,
                                    null
                                )
                            }
                        }
                    }
                }
            )
        }
        // The result goes through the wrapper, so an Unauthorized, ServerError, or 401/5xx
        // InvalidResponse may trigger a token refresh before the caller hears anything.
        callback(result)
    }

    /**
     * Handles exceptions that produced no HTTP response. The wrapper retries none of these, since
     * only authorization and server errors qualify.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                // An unresolvable host becomes CannotResolveHost, with the exception kept as its
                // cause.
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(cause = t)
                        )
                    )
                )
            }
            is SocketTimeoutException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(cause = t)
                        )
                    )
                )
            }
            else -> {
                // Every other throwable is wrapped as a generic Failure with itself as cause.
                callback(
                    Result.failure(NetworkServiceError.Failure(cause = t))
                )
            }
        }
    }
}
