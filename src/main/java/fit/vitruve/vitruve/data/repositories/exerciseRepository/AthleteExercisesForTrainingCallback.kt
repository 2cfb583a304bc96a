/*
 * Turns the asynchronous Retrofit result of the athlete-exercises-for-training request into a
 * Result and passes it to the caller's callback. A 2xx response with a body is delivered as a
 * success, while transport exceptions, timeouts, server errors and error bodies are mapped to the
 * app's NetworkServiceError, AuthenticationError and FetchExercisesError types. HTTP 401, or an
 * error message that signals an unauthorized user, makes the injected
 * FirebaseAuthenticationDataSource refresh the token. The request is then issued again through the
 * repository with the same callback. On each retry the shared callRef holder is overwritten with
 * the new Call, so whoever created this callback and kept that reference sees the latest request.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback that owns no state of its own: it only reads the holder, repository and
 * callback it was built with, and reports each outcome by invoking callback exactly once per path
 * shown below, or by handing the callback on to a retried request.
 */
class AthleteExercisesForTrainingCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : Callback<List<ExerciseDto>> {

    /**
     * Dispatches on the raw HTTP status: 2xx with a body succeeds, 401 refreshes and retries, 408
     * becomes a timeout, and every other case is decoded from the error body.
     */
    override fun onResponse(
        call: Call<List<ExerciseDto>>,
        response: Response<List<ExerciseDto>>
    ) {
        // Taken from the underlying OkHttp response so that status codes are compared directly,
        // independent of how Retrofit classifies them.
        val statusCode = response.raw().code
        // body() is read only for successful responses; a 2xx with no body leaves this null and
        // falls through to the error-body branch below.
        val responseBody: List<ExerciseDto>? = if (response.isSuccessful) response.body() else null
        when {
            List::class.java.kotlin == Unit::class && (statusCode in 200..299) -> {
                Result.success(Unit as List<ExerciseDto>).onSuccess { callback(Result.success(it)) }.onFailure {
                    when (it) {
                        is FetchExercisesError,
                        is AuthenticationError.Unauthorized,
                        is NetworkServiceError.InvalidResponse -> {
                            if (
                                it is AuthenticationError.Unauthorized || (
                                        it is NetworkServiceError.InvalidResponse
                                        && (it.httpCode == 401 || it.httpCode in 500..599)
                                        )
                                ) {
                                // Refresh the auth token and retry the request
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                                    it.onSuccess {
                                        callRef.element = repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(it).toString())
                                        repository.athleteExercisesForTraining(it, callback)
                                    }.onFailure {
                                        callback(Result.failure(it))
                                    }
                                }
                            } else {
                                callback(Result.failure(it))
                            }
                        }
                        else -> {
                            callback(Result.failure(it))
                        }
                    }
                }
            }
            // Normal path: a successful status with a parsed list delivers that list unchanged to
            // the caller.
            responseBody != null && (statusCode in 200..299) -> {
                Result.success(responseBody).onSuccess { callback(Result.success(it)) }.onFailure {
                    when (it) {
                        is FetchExercisesError,
                        is AuthenticationError.Unauthorized,
                        is NetworkServiceError.InvalidResponse -> {
                            if (
                                it is AuthenticationError.Unauthorized || (
                                        it is NetworkServiceError.InvalidResponse
                                        && (it.httpCode == 401 || it.httpCode in 500..599)
                                        )
                            ) {
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                                    it.onSuccess {
                                        callRef.element = repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(it).toString())
                                        repository.athleteExercisesForTraining(it, callback)
                                    }.onFailure {
                                        callback(Result.failure(it))
                                    }
                                }
                            } else {
                                callback(Result.failure(it))
                            }
                        }
                        else -> {
                            callback(Result.failure(it))
                        }
                    }
                }
            }
            // A plain 401 skips error-body parsing and goes straight to a token refresh.
            statusCode == 401 -> {
                // The new token arrives asynchronously in the Result given to this lambda; a
                // failed refresh is forwarded to the caller as the request's failure.
                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                    it.onSuccess {
                        // Builds a fresh Call with the refreshed token in bearer form and stores
                        // it in the shared holder before retrying.
                        callRef.element = repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(it).toString())
                        // Re-runs the whole request through the repository with the raw token,
                        // reusing the original callback so the caller still gets one final result.
                        repository.athleteExercisesForTraining(it, callback)
                    }.onFailure {
                        callback(Result.failure(it))
                    }
                }
            }
            // No exception exists for a 408 response, so the timeout is reported with a null
            // cause, unlike the SocketTimeoutException path in onFailure.
            statusCode == 408 -> {
                callback(Result.failure(NetworkServiceError
                    .ConnectionError(ConnectionFailure.Timeout(null))
                ))
            }
            else -> {
                // Produces the raw error text, its parsed JSON and the "message" field, in that
                // order; any value that cannot be obtained stays null.
                val (stringJsonBody, jsonBody, jsonErrorMessage) = response.errorBody()?.string().let {
                    try {
                        // Any throw inside this block is recorded to Crashlytics and keeps only
                        // the raw string. This covers text that is not JSON, JSON that is not an
                        // object, or an absent error body.
                        val jsonBody: JsonElement? = JsonParser.parseString(it)
                        // The message is read only when the body is a JSON object with a "message"
                        // member that can be read as a string.
                        Triple<String?, JsonElement?, String?>(it, jsonBody, jsonBody?.asJsonObject?.get("message")?.asString)
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        Triple<String?, JsonElement?, String?>(it, null, null)
                    }
                }

                // Every branch of this when evaluates to a failed Result, which the shared handler
                // after it then dispatches, except the unknown-message case that returns early.
                when (statusCode) {
                    in 500..599 -> {
                        // 5xx responses keep the raw body text and any server message, but not the
                        // parsed JSON.
                        Result.failure<List<ExerciseDto>>(NetworkServiceError.ServerError(
                            stringJsonBody,
                            jsonErrorMessage
                        ))
                    }
                    else -> {
                        // Without a message there is nothing to classify, so the status and bodies
                        // are wrapped as InvalidResponse. For example, a 204 with no body ends up
                        // here as InvalidResponse(204, null, null, null).
                        if (jsonErrorMessage == null) {
                            Result.failure<List<ExerciseDto>>(NetworkServiceError.InvalidResponse(
                                statusCode,
                                stringJsonBody,
                                jsonBody,
                                null
                            ))
                        } else when {
                            // A prefix match done in upper case, so the message only has to begin
                            // with the UNAUTHORIZED raw value in any casing; this error makes the
                            // shared handler refresh the token and retry.
                            jsonErrorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                Result.failure<List<ExerciseDto>>(AuthenticationError.Unauthorized)
                            }
                            else -> {
                                // The upper-cased message is matched against the known
                                // FetchExercisesError raw values; any other message yields null
                                // and falls back to InvalidResponse carrying that message.
                                when (jsonErrorMessage.uppercase()) {
                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                    else -> null
                                }?.let {
                                    Result.failure<List<ExerciseDto>>(it)
                                } ?: Result.failure<List<ExerciseDto>>(NetworkServiceError
                                    .InvalidResponse(
                                        statusCode,
                                        stringJsonBody,
                                        jsonBody,
                                        jsonErrorMessage
                                    )
                                ).onFailure {
                                    // Handles only the unknown-message InvalidResponse produced
                                    // just above; known FetchExercisesError values bypass this
                                    // block and reach the shared handler.
                                    when (it) {
                                        is FetchExercisesError,
                                        is AuthenticationError.Unauthorized,
                                        is NetworkServiceError.InvalidResponse -> {
                                            // A refresh happens only for Unauthorized, or for an
                                            // InvalidResponse whose code is 401 or 5xx; any other
                                            // error is reported unchanged.
                                            if (
                                                it is AuthenticationError.Unauthorized || (
                                                        it is NetworkServiceError.InvalidResponse
                                                        && (it.httpCode == 401 || it.httpCode in 500..599)
                                                        )
                                                ) {
                                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                                                    it.onSuccess {
                                                        callRef.element = repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(it).toString())
                                                        repository.athleteExercisesForTraining(it, callback)
                                                    }.onFailure {
                                                        callback(Result.failure(it))
                                                    }
                                                }
                                            } else {
                                                callback(Result.failure(it))
                                            }
                                        }
                                        else -> {
                                            callback(Result.failure(it))
                                        }
                                    }
                                    // A non-local return from onResponse, allowed because
                                    // onFailure is inline. Without it this failure would also flow
                                    // into the shared handler below and the callback would be
                                    // invoked a second time.
                                    return
                                }
                            }
                        }
                    }
                }.onSuccess { callback(Result.success(it)) }.onFailure {
                    // Shared dispatch for the failures built above: FetchExercisesError values are
                    // reported as they are, and other types outside the listed three go straight
                    // to the callback.
                    when (it) {
                        is FetchExercisesError,
                        is AuthenticationError.Unauthorized,
                        is NetworkServiceError.InvalidResponse -> {
                            // Same refresh rule as above: Unauthorized always refreshes, and
                            // InvalidResponse refreshes only for code 401 or 5xx.
                            if (
                                it is AuthenticationError.Unauthorized || (
                                        it is NetworkServiceError.InvalidResponse
                                        && (it.httpCode == 401 || it.httpCode in 500..599)
                                        )
                                ) {
                                // A successful refresh swaps the held Call and repeats the
                                // request; a refresh failure is what the caller finally receives.
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                                    it.onSuccess {
                                        callRef.element = repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(it).toString())
                                        repository.athleteExercisesForTraining(it, callback)
                                    }.onFailure {
                                        callback(Result.failure(it))
                                    }
                                }
                            } else {
                                callback(Result.failure(it))
                            }
                        }
                        else -> {
                            callback(Result.failure(it))
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by Retrofit when no HTTP response was obtained. The exception is classified into a
     * connection error or a generic failure and then run through the same dispatch used for HTTP
     * errors.
     */
    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                // A DNS lookup failure is wrapped with its exception as CannotResolveHost.
                Result.failure<List<ExerciseDto>>(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
                    .onSuccess { callback(Result.success(it)) }.onFailure {
                        // The wrapped error is a ConnectionError, which is not one of the three
                        // listed types, so it reaches the else branch and is passed to the caller.
                        when (it) {
                            is FetchExercisesError,
                            is AuthenticationError.Unauthorized,
                            is NetworkServiceError.InvalidResponse -> {
                                if (
                                    it is AuthenticationError.Unauthorized || (
                                            it is NetworkServiceError.InvalidResponse
                                            && (it.httpCode == 401 || it.httpCode in 500..599)
                                            )
                                    ) {
                                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                                        it.onSuccess {
                                            callRef.element = repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(it).toString())
                                            repository.athleteExercisesForTraining(it, callback)
                                        }.onFailure {
                                            callback(Result.failure(it))
                                        }
                                    }
                                } else {
                                    callback(Result.failure(it))
                                }
                            }
                            else -> {
                                callback(Result.failure(it))
                            }
                        }
                    }
            }
            is SocketTimeoutException -> {
                // A socket timeout keeps its exception as the cause, unlike the status-408 case in
                // onResponse.
                Result.failure<List<ExerciseDto>>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
                    .onSuccess { callback(Result.success(it)) }.onFailure {
                        when (it) {
                            is FetchExercisesError,
                            is AuthenticationError.Unauthorized,
                            is NetworkServiceError.InvalidResponse -> {
                                if (
                                    it is AuthenticationError.Unauthorized || (
                                            it is NetworkServiceError.InvalidResponse
                                            && (it.httpCode == 401 || it.httpCode in 500..599)
                                            )
                                    ) {
                                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                                        it.onSuccess {
                                            callRef.element = repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(it).toString())
                                            repository.athleteExercisesForTraining(it, callback)
                                        }.onFailure {
                                            callback(Result.failure(it))
                                        }
                                    }
                                } else {
                                    callback(Result.failure(it))
                                }
                            }
                            else -> {
                                callback(Result.failure(it))
                            }
                        }
                    }
            }
            else -> {
                // Any other Throwable, such as an I/O or conversion error, is wrapped unchanged in
                // NetworkServiceError.Failure.
                Result.failure<List<ExerciseDto>>(NetworkServiceError.Failure(t)).onSuccess { callback(Result.success(it)) }.onFailure {
                    // As with the other transport errors, this wrapper matches none of the listed
                    // types and goes to the else branch, so it is reported without a token
                    // refresh.
                    when (it) {
                        is FetchExercisesError,
                        is AuthenticationError.Unauthorized,
                        is NetworkServiceError.InvalidResponse -> {
                            if (
                                it is AuthenticationError.Unauthorized || (
                                        it is NetworkServiceError.InvalidResponse
                                        && (it.httpCode == 401 || it.httpCode in 500..599)
                                        )
                                ) {
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                                    it.onSuccess {
                                        callRef.element = repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(it).toString())
                                        repository.athleteExercisesForTraining(it, callback)
                                    }.onFailure {
                                        callback(Result.failure(it))
                                    }
                                }
                            } else {
                                callback(Result.failure(it))
                            }
                        }
                        else -> {
                            callback(Result.failure(it))
                        }
                    }
                }
            }
        }
    }
}
