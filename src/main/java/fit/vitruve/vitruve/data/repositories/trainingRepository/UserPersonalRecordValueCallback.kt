/*
 * Turns the outcome of one Retrofit request for a user's personal record value into a Result for
 * the callback lambda, with at most one token refresh and retry. onResponse sorts the HTTP status
 * and body into a success or a typed error, and onFailure does the same for transport exceptions.
 * Each branch then follows one pattern: a success is delivered at once, and an error is either
 * delivered or, when isRefreshable accepts it, handed to
 * FirebaseAuthenticationDataSource.refreshToken with a continuation from refreshRetry. That
 * continuation clones the call held in the shared callRef and stores the clone back. It then
 * enqueues the clone with a fresh instance of this callback marked as retried, so the second
 * attempt cannot start another refresh.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RecordField
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The request's arguments are kept only to build the retry callback. callRef is the same object
 * for every callback created for one request, so after a retry its element holds the cloned call.
 */
class UserPersonalRecordValueCallback(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserPersonalRecordValue>>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseId: String,
    private val recordField: RecordField
) : Callback<UserPersonalRecordValue> {
    /**
     * False on the first attempt. refreshRetry sets it on the callback for the re-sent call, which
     * makes isRefreshable reject every later error and limits each request to one refresh.
     */
    private var retried = false

    override fun onResponse(
        call: Call<UserPersonalRecordValue>,
        response: Response<UserPersonalRecordValue>
    ) {
        // This is the status of the raw HTTP response. Retrofit counts a response as successful
        // exactly when this lies in 200..299, the range the branches below test.
        val result = response.raw().code
        // Retrofit gives no parsed body for a bodyless 2xx such as 204. Such a response leaves
        // this null and falls through to the error branches below.
        val responseBody: UserPersonalRecordValue? = if (response.isSuccessful) response.body() else null
        // Compares the declared value type's class with Unit's, so this branch applies only when
        // that type is Unit; any other type goes on to the body check.
        if (UserPersonalRecordValue::class.java == Unit::class.java && result in (200..299)) {
            // A bodyless success is reported as Unit
            @Suppress("UNCHECKED_CAST")
            val body = Unit as UserPersonalRecordValue
            val asSuccess = Result.success(body)
            asSuccess.onSuccess {
                callback(asSuccess)
            }
            // A success Result holds no exception, so onSuccess has already delivered it and this
            // is null; the refresh block below does nothing in this branch.
            val asSuccessError = asSuccess.exceptionOrNull()
            if (asSuccessError != null) {
                if (!isRefreshable(asSuccessError)) {
                    callback(Result.failure(asSuccessError))
                } else {
                    getInjected(FirebaseAuthenticationDataSource::class)
                        .refreshToken(
                            true,
                            refreshRetry(
                                callback = callback,
                                callRef = callRef,
                                asSuccessError = asSuccessError,
                                repository = repository,
                                token = token,
                                exerciseId = exerciseId,
                                recordField = recordField
                            )
                        )
                }
            }
        } else if (responseBody != null && result in (200..299)) {
            // responseBody is non-null only for a successful response, so the range test here
            // always matches once a body was parsed; the parsed body is delivered as a success.
            val body = responseBody
            val asSuccess = Result.success(body)
            asSuccess.onSuccess {
                callback(asSuccess)
            }
            val asSuccessError = asSuccess.exceptionOrNull()
            if (asSuccessError != null) {
                if (!isRefreshable(asSuccessError)) {
                    callback(Result.failure(asSuccessError))
                } else {
                    getInjected(FirebaseAuthenticationDataSource::class)
                        .refreshToken(
                            true,
                            refreshRetry(
                                callback = callback,
                                callRef = callRef,
                                asSuccessError = asSuccessError,
                                repository = repository,
                                token = token,
                                exerciseId = exerciseId,
                                recordField = recordField
                            )
                        )
                }
            }
        } else {
            // Reached for every non-2xx code and also for a 2xx whose body is null. 401 and 408
            // are matched before the error body is read, so the else arm never sees them.
            when (result) {
                401 -> {
                    // A plain 401 maps to Unauthorized, which isRefreshable accepts. Unless the
                    // request was already retried, this path refreshes the token and re-sends the
                    // request instead of failing at once.
                    val asFailure = Result.failure<UserPersonalRecordValue>(AuthenticationError.Unauthorized)
                    asFailure.onSuccess {
                        callback(asFailure)
                    }
                    val asFailureError = asFailure.exceptionOrNull()
                    if (asFailureError != null) {
                        if (!isRefreshable(asFailureError)) {
                            callback(Result.failure(asFailureError))
                        } else {
                            // refreshToken receives true and the continuation; the request is
                            // re-sent only if that continuation is later called with a successful
                            // Result.
                            getInjected(FirebaseAuthenticationDataSource::class)
                                .refreshToken(
                                    true,
                                    refreshRetry(
                                        callback = callback,
                                        callRef = callRef,
                                        asSuccessError = asFailureError,
                                        repository = repository,
                                        token = token,
                                        exerciseId = exerciseId,
                                        recordField = recordField
                                    )
                                )
                        }
                    }
                }
                408 -> {
                    // A 408 becomes a Timeout with no cause. isRefreshable matches only
                    // Unauthorized and InvalidResponse, so this error reaches the callback without
                    // a refresh.
                    val asFailure = Result.failure<UserPersonalRecordValue>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    asFailure.onSuccess {
                        callback(asFailure)
                    }
                    val asFailureError = asFailure.exceptionOrNull()
                    if (asFailureError != null) {
                        if (!isRefreshable(asFailureError)) {
                            callback(Result.failure(asFailureError))
                        } else {
                            getInjected(FirebaseAuthenticationDataSource::class)
                                .refreshToken(
                                    true,
                                    refreshRetry(
                                        callback = callback,
                                        callRef = callRef,
                                        asSuccessError = asFailureError,
                                        repository = repository,
                                        token = token,
                                        exerciseId = exerciseId,
                                        recordField = recordField
                                    )
                                )
                        }
                    }
                }
                else -> {
                    // For a 2xx that fell through because its body was null, Retrofit provides no
                    // error body, so this string is null as well.
                    val errorBody = response.errorBody()?.string()
                    var parsedBody: JsonElement? = null
                    // errorMessage is the string under the top-level message key, or null when
                    // that key is missing. Several inputs throw and are caught below: a null or
                    // non-JSON body, a JSON value that is not an object, or a message that cannot
                    // be read as a string.
                    val errorMessage = try {
                        parsedBody = JsonParser.parseString(errorBody)
                        parsedBody?.asJsonObject?.get("message")?.asString
                    } catch (ex: Throwable) {
                        // A parse failure is recorded in Crashlytics and leaves both parsedBody
                        // and errorMessage null. This happens even when the text parsed but was
                        // not an object, for example a JSON array. Classification then continues
                        // by status alone.
                        Firebase.crashlytics.recordException(ex)
                        parsedBody = null
                        null
                    }

                    // Any 5xx becomes ServerError, carrying the raw body and any message.
                    // ServerError is not a type isRefreshable accepts, so a server error is
                    // delivered without a retry.
                    if (result in (500..599)) {
                        val asFailure = Result.failure<UserPersonalRecordValue>(NetworkServiceError.ServerError(errorBody, errorMessage))
                        asFailure.onSuccess {
                            callback(asFailure)
                        }
                        val asFailureError = asFailure.exceptionOrNull()
                        if (asFailureError != null) {
                            if (!isRefreshable(asFailureError)) {
                                callback(Result.failure(asFailureError))
                            } else {
                                getInjected(FirebaseAuthenticationDataSource::class)
                                    .refreshToken(
                                        true,
                                        refreshRetry(
                                            callback = callback,
                                            callRef = callRef,
                                            asSuccessError = asFailureError,
                                            repository = repository,
                                            token = token,
                                            exerciseId = exerciseId,
                                            recordField = recordField
                                        )
                                    )
                            }
                        }
                    } else if (errorMessage != null) {
                        // Both sides are upper-cased with Locale.ROOT, so the prefix test ignores
                        // letter case the same way whatever the device locale.
                        val error = errorMessage.uppercase(Locale.ROOT)
                        val unauthorizedRawValue =
                            ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)
                        // A prefix match is enough: a message that starts with the UNAUTHORIZED
                        // raw value and goes on with more text still counts as Unauthorized. So a
                        // status such as 403 with that message triggers one refresh and retry on
                        // the first attempt.
                        if (error.startsWith(unauthorizedRawValue)) {
                            val asFailure = Result.failure<UserPersonalRecordValue>(AuthenticationError.Unauthorized)
                            asFailure.onSuccess {
                                callback(asFailure)
                            }
                            val asFailureError = asFailure.exceptionOrNull()
                            if (asFailureError != null) {
                                if (!isRefreshable(asFailureError)) {
                                    callback(Result.failure(asFailureError))
                                } else {
                                    getInjected(FirebaseAuthenticationDataSource::class)
                                        .refreshToken(
                                            true,
                                            refreshRetry(
                                                callback = callback,
                                                callRef = callRef,
                                                asSuccessError = asFailureError,
                                                repository = repository,
                                                token = token,
                                                exerciseId = exerciseId,
                                                recordField = recordField
                                            )
                                        )
                                }
                            }
                        }
                        else {
                            // Any other message keeps the status, raw body, parsed JSON and
                            // message together. 401 and 5xx are handled earlier, so the status
                            // here lies outside the codes isRefreshable checks for
                            // InvalidResponse, and the error is delivered as is.
                            val asFailure = Result.failure<UserPersonalRecordValue>(
                                NetworkServiceError.InvalidResponse(
                                    result,
                                    errorBody,
                                    parsedBody,
                                    errorMessage
                                )
                            )
                            asFailure.onSuccess {
                                callback(asFailure)
                            }
                            val asFailureError = asFailure.exceptionOrNull()
                            if (asFailureError != null) {
                                if (!isRefreshable(asFailureError)) {
                                    callback(Result.failure(asFailureError))
                                } else {
                                    getInjected(FirebaseAuthenticationDataSource::class)
                                        .refreshToken(
                                            true,
                                            refreshRetry(
                                                callback = callback,
                                                callRef = callRef,
                                                asSuccessError = asFailureError,
                                                repository = repository,
                                                token = token,
                                                exerciseId = exerciseId,
                                                recordField = recordField
                                            )
                                        )
                                }
                            }
                        }
                    } else {
                        // Reached when no message could be read. For example, a 204 with no body
                        // ends here as InvalidResponse with status 204 and null body, JSON and
                        // message, after its parse failure was recorded.
                        val asFailure = Result.failure<UserPersonalRecordValue>(
                            NetworkServiceError.InvalidResponse(
                                result,
                                errorBody,
                                parsedBody,
                                null
                            )
                        )
                        asFailure.onSuccess {
                            callback(asFailure)
                        }
                        val asFailureError = asFailure.exceptionOrNull()
                        if (asFailureError != null) {
                            if (!isRefreshable(asFailureError)) {
                                callback(Result.failure(asFailureError))
                            } else {
                                getInjected(FirebaseAuthenticationDataSource::class)
                                    .refreshToken(
                                        true,
                                        refreshRetry(
                                            callback = callback,
                                            callRef = callRef,
                                            asSuccessError = asFailureError,
                                            repository = repository,
                                            token = token,
                                            exerciseId = exerciseId,
                                            recordField = recordField
                                        )
                                    )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrofit calls this when no HTTP response arrived. A host lookup failure and a socket
     * timeout become ConnectionError kinds that keep the cause, and anything else becomes Failure.
     * None of these is a type isRefreshable accepts, so each goes straight to the callback.
     */
    override fun onFailure(call: Call<UserPersonalRecordValue>, t: Throwable) {
        if (t is UnknownHostException) {
            val asFailure = Result.failure<UserPersonalRecordValue>(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            asFailure.onSuccess {
                callback(asFailure)
            }
            // Result.failure always holds its exception, so the elvis return is not taken and
            // execution moves on to the refresh check.
            val asFailureError = asFailure.exceptionOrNull() ?: return
            if (!isRefreshable(asFailureError)) {
                callback(Result.failure(asFailureError))
            } else {
                getInjected(FirebaseAuthenticationDataSource::class)
                    .refreshToken(
                        true,
                        refreshRetry(
                            callback = callback,
                            callRef = callRef,
                            asSuccessError = asFailureError,
                            repository = repository,
                            token = token,
                            exerciseId = exerciseId,
                            recordField = recordField
                        )
                    )
            }
        } else if (t is SocketTimeoutException) {
            val asFailure = Result.failure<UserPersonalRecordValue>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            asFailure.onSuccess {
                callback(asFailure)
            }
            val asFailureError = asFailure.exceptionOrNull() ?: return
            if (!isRefreshable(asFailureError)) {
                callback(Result.failure(asFailureError))
            } else {
                getInjected(FirebaseAuthenticationDataSource::class)
                    .refreshToken(
                        true,
                        refreshRetry(
                            callback = callback,
                            callRef = callRef,
                            asSuccessError = asFailureError,
                            repository = repository,
                            token = token,
                            exerciseId = exerciseId,
                            recordField = recordField
                        )
                    )
            }
        } else {
            val asFailure = Result.failure<UserPersonalRecordValue>(NetworkServiceError.Failure(t))
            asFailure.onSuccess {
                callback(asFailure)
            }
            val asFailureError = asFailure.exceptionOrNull() ?: return
            if (!isRefreshable(asFailureError)) {
                callback(Result.failure(asFailureError))
            } else {
                getInjected(FirebaseAuthenticationDataSource::class)
                    .refreshToken(
                        true,
                        refreshRetry(
                            callback = callback,
                            callRef = callRef,
                            asSuccessError = asFailureError,
                            repository = repository,
                            token = token,
                            exerciseId = exerciseId,
                            recordField = recordField
                        )
                    )
            }
        }
    }

    // Errors that may go away once the auth token has been refreshed; none after the one retry
    private fun isRefreshable(throwable: Throwable): Boolean {
        if (retried) return false
        when (throwable) {
            is AuthenticationError.Unauthorized -> return true
            is NetworkServiceError.InvalidResponse -> {
                // For InvalidResponse only 401 and 500..599 qualify. For example, httpCode 503
                // returns true and 404 returns false.
                return throwable.httpCode == 401 || throwable.httpCode in 500..599
            }
            else -> return false
        }
    }

    // After the token refresh, re-sends the request, or reports the original error if the refresh failed
    private fun refreshRetry(
        callback: (Result<UserPersonalRecordValue>) -> Unit,
        callRef: Ref.ObjectRef<Call<UserPersonalRecordValue>>,
        asSuccessError: Throwable,
        repository: DefaultTrainingRepository,
        token: String,
        exerciseId: String,
        recordField: RecordField
    ): (Result<*>) -> Unit = { refreshResult ->
        if (refreshResult.isSuccess) {
            // A Retrofit Call can run only once, so the retry needs a clone with the same request.
            // Storing the clone in callRef lets every holder of that ref, including the next
            // callback, reach the call now in flight.
            callRef.element = callRef.element.clone()
            // The retry gets a new callback with the same arguments, so its response is routed by
            // the same rules, except that another authentication failure goes to the callback
            // without another refresh.
            callRef.element.enqueue(
                UserPersonalRecordValueCallback(callback, callRef, repository, token, exerciseId, recordField).apply { retried = true }
            )
        } else {
            // The refresh's own error is dropped. The callback gets the error that started the
            // refresh, for example AuthenticationError.Unauthorized after a 401.
            callback(Result.failure(asSuccessError))
        }
    }
}
