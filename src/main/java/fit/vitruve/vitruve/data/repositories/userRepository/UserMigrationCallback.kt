/*
 * Handles the outcome of a user migration HTTP call, turning each status code, error body or
 * transport failure into a Result for the caller's callback. onResponse and onFailure sort the
 * outcome and all route through deliver. For errors that isRefreshable accepts, deliver forces an
 * authentication token refresh and re-sends the migration request through the repository, with
 * this same instance as its callback. The retried flag is the state shared across both attempts:
 * it allows one refresh per instance, so a second refreshable error is reported as it is.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.MigrationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * uid, callback and callRef are handed unchanged to each re-sent request, so the retried call
 * reports to the same caller.
 */
class UserMigrationCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String
) : Callback<Unit> {
    /**
     * Set once a refresh has been started and never reset, so at most one refresh and re-send
     * happens for this instance.
     */
    private var retried = false

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status code chooses the branch below. For example, 204 counts as success, 401 as
        // unauthorized, 408 as a timeout and 503 as a server error.
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
        when {
            // Any status from 200 through 299 reports success. deliver passes a success straight
            // to the callback and never runs the retry lambda given here.
            Unit::class == Unit::class && code in 200..299 -> {
                deliver(Result.success(Unit)) {
                    repository.migrateUserApiCall(
                        token = it,
                        uid = uid,
                        callback = callback,
                        callRef = callRef
                    ).enqueue(this)
                }
            }

            body != null && code in 200..299 -> {
                deliver(Result.success(body)) {
                    repository.migrateUserApiCall(
                        token = it,
                        uid = uid,
                        callback = callback,
                        callRef = callRef
                    ).enqueue(this)
                }
            }

            // A 401 maps to Unauthorized, which isRefreshable accepts, so the first 401 triggers a
            // forced token refresh and one re-send instead of reaching the callback.
            code == 401 -> deliver(Result.failure(AuthenticationError.Unauthorized)) {
                repository.migrateUserApiCall(
                    token = it,
                    uid = uid,
                    callback = callback,
                    callRef = callRef
                ).enqueue(this)
            }

            // A 408 is reported as a timeout with no cause attached. ConnectionError is not
            // refreshable, so it goes straight to the callback.
            code == 408 -> deliver(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                )
            ) {
                repository.migrateUserApiCall(
                    token = it,
                    uid = uid,
                    callback = callback,
                    callRef = callRef
                ).enqueue(this)
            }

            else -> {
                // The error body is read once into a string here and reused both for parsing and
                // in the error values built below.
                val errorBodyString = response.errorBody()?.string()

                var errorBodyJSON: JsonElement? = null
                var errorBodyMessage: String? = null
                // Parsing expects a JSON object with a string "message" field. A body that is not
                // valid JSON or not an object throws and is caught, leaving the message null. An
                // object without "message" also gives a null message, but without an exception.
                try {
                    errorBodyJSON = JsonParser.parseString(errorBodyString)
                    errorBodyMessage = errorBodyJSON?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    // Parse failures are only recorded, and classification continues with a null
                    // message. The JSON is cleared even when parsing succeeded and only the object
                    // or string access failed.
                    Firebase.crashlytics.recordException(e)
                    errorBodyJSON = null
                }

                when {
                    // Any 5xx becomes ServerError carrying the raw body and message. isRefreshable
                    // does not list ServerError, so it is reported without a refresh.
                    code in 500..599 ->
                        deliver(
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    errorBodyString,
                                    errorBodyMessage
                                )
                            )
                        ) {
                            repository.migrateUserApiCall(
                                token = it,
                                uid = uid,
                                callback = callback,
                                callRef = callRef
                            ).enqueue(this)
                        }

                    // Checked before the message tests below, which rely on errorBodyMessage being
                    // non-null through smart cast.
                    errorBodyMessage == null ->
                        deliver(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    httpCode = code,
                                    errorBodyString,
                                    errorBodyJSON,
                                    null
                                )
                            )
                        ) {
                            repository.migrateUserApiCall(
                                token = it,
                                uid = uid,
                                callback = callback,
                                callRef = callRef
                            ).enqueue(this)
                        }

                    // Prefix match ignoring case: both sides are uppercased, so any message
                    // beginning with the UNAUTHORIZED raw value, in any letter case, maps to
                    // Unauthorized and gets the one refresh and retry.
                    errorBodyMessage.uppercase()
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                        deliver(Result.failure(AuthenticationError.Unauthorized)) {
                            repository.migrateUserApiCall(
                                token = it,
                                uid = uid,
                                callback = callback,
                                callRef = callRef
                            ).enqueue(this)
                        }

                    else -> {
                        // The uppercased message must equal a raw value exactly. Only these two
                        // texts become a MigrationError, which is not refreshable and reaches the
                        // callback directly.
                        val error: MigrationError? = when (errorBodyMessage.uppercase()) {
                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> MigrationError.MissingValueForUid
                            ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> MigrationError.NoMigrationNeeded
                            else -> null
                        }

                        if (error != null) {
                            deliver(
                                Result.failure(
                                    error
                                )
                            ) {
                                repository.migrateUserApiCall(
                                    token = it,
                                    uid = uid,
                                    callback = callback,
                                    callRef = callRef
                                ).enqueue(this)
                            }
                        } else {
                            // Any other message is kept in InvalidResponse together with the
                            // status, body and parsed JSON, so the caller can inspect it.
                            deliver(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        httpCode = code,
                                        errorBodyString,
                                        errorBodyJSON,
                                        errorBodyMessage
                                    )
                                )
                            ) {
                                repository.migrateUserApiCall(
                                    token = it,
                                    uid = uid,
                                    callback = callback,
                                    callRef = callRef
                                ).enqueue(this)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when no HTTP response arrived. None of these connection errors is refreshable, so
     * each goes straight to the callback and its retry lambda is not run.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> deliver(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                )
            ) {
                repository.migrateUserApiCall(
                    token = it,
                    uid = uid,
                    callback = callback,
                    callRef = callRef
                ).enqueue(this)
            }

            is SocketTimeoutException -> deliver(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )
                )
            ) {
                repository.migrateUserApiCall(
                    token = it,
                    uid = uid,
                    callback = callback,
                    callRef = callRef
                ).enqueue(this)
            }

            else -> deliver(
                Result.failure(
                    NetworkServiceError.Failure(t)
                )
            ) {
                repository.migrateUserApiCall(
                    token = it,
                    uid = uid,
                    callback = callback,
                    callRef = callRef
                ).enqueue(this)
            }
        }
    }

    /**
     * Single exit for every outcome. Successes and non-refreshable failures reach the callback at
     * once. The first refreshable failure holds back reporting until a refresh and re-send finish,
     * and retry receives the new token string.
     */
    private fun deliver(result: Result<Unit>, retry: (String) -> Unit) {
        if (result.isSuccess) {
            callback(result)
        }

        // A success has no exception and returns here, so it is never retried or reported twice.
        val error = result.exceptionOrNull() ?: return

        // On a second refreshable failure retried is already true, so the error goes to the
        // caller. For example, 401, then a refresh and re-send, then 401 again ends with
        // Unauthorized.
        if (!isRefreshable(error) || retried) {
            callback(Result.failure(error))
            return
        }
        // Set before refreshing, so the re-sent request, which reports back to this instance,
        // cannot start another refresh.
        retried = true

        // Resolved from the dependency container at refresh time rather than taken through the
        // constructor.
        val authDataSource: FirebaseAuthenticationDataSource =
            getInjected(FirebaseAuthenticationDataSource::class)
        // forceRefresh skips any cached token. The callback stays silent until the re-sent call
        // completes. The re-sent call comes back to this same instance, so a refreshable failure
        // of it is reported without another refresh. A failed refresh reports the error that
        // caused it.
        authDataSource.refreshToken(true) { it.fold(retry) { callback(Result.failure(error)) } }
    }

    // Errors that are retried after a forced token refresh
    private fun isRefreshable(error: Throwable): Boolean =
        when (error) {
            is AuthenticationError.Unauthorized -> true
            is NetworkServiceError.InvalidResponse -> when {
                // Only an InvalidResponse whose status is 401 or in 500..599 is refreshable. For
                // example, 503 qualifies while 404 does not.
                error.httpCode == 401 -> true
                error.httpCode in 500..599 -> true
                else -> false
            }

            else -> false
        }


}
