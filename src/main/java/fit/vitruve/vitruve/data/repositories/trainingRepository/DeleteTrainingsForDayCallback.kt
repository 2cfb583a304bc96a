/*
 * Turns the Retrofit outcome of a delete-trainings-for-day request into a Result for callback, and
 * can resend the request once with a freshly refreshed token. onResponse maps the HTTP status, and
 * for other errors the JSON "message" of the error body, into success or a typed error. onFailure
 * wraps transport exceptions into connection errors. A resend builds a new call through
 * repository.trainingServiceDataSource with the stored trainingsToDelete, stores it in callRef and
 * enqueues this same instance, so the retried flag carries over between attempts. callback is only
 * called when no resend is started.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeleteTrainingsError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingsToDeleteDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callRef is a mutable holder shared with the creator of this callback; its element is replaced by
 * each resent call, so it always points at the latest request. trainingsToDelete is kept so a
 * resend carries the same payload.
 */
class DeleteTrainingsForDayCallback(
    val callback: (Result<Unit>) -> Unit,
    val callRef: Ref.ObjectRef<Call<Unit>>,
    val repository: DefaultTrainingRepository,
    val token: String,
    val trainingsToDelete: TrainingsToDeleteDto
) : Callback<Unit> {
    /**
     * Limits onResponse to one token refresh per instance: the first authorization failure
     * triggers a resend, and a second one is reported through callback.
     */
    private var retried = false

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The raw status is read directly so that error responses, whose body() is null, can still
        // be classified.
        val code = response.raw().code
        val body = if (response.isSuccessful) {
            response.body()
        } else null

        val result: Result<Unit> = when {
            // The left side is always true, so any 2xx status succeeds with Unit, whatever the
            // body holds.
            Unit::class == Unit::class && code in 200..299 -> {
                Result.success(Unit)
            }
            body != null && code in 200..299 -> {
                Result.success(body)
            }
            else -> when {
                // A 401 is classified from the status alone, before the error body is read.
                code == 401 -> {
                    Result.failure(AuthenticationError.Unauthorized)
                }
                // A 408 has no underlying exception, so the timeout carries null instead of the
                // cause that onFailure passes.
                code == 408 -> {
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                }
                else -> {
                    // The error body stream can be read only once, so its text is kept and reused
                    // for every error built below.
                    val errorBodyString = response.errorBody()?.string()

                    var errorResponseJsonObject: JsonElement? = null
                    // The message is the "message" property of a top-level JSON object, and it can
                    // end up null.
                    val errorMessage = try {
                        errorResponseJsonObject = JsonParser.parseString(errorBodyString)
                        errorResponseJsonObject?.asJsonObject?.get("message")?.asString
                    } catch (throwable: Throwable) {
                        Firebase.crashlytics.recordException(throwable)
                        errorResponseJsonObject = null
                        null
                    }

                    // Any 5xx becomes ServerError whether or not a message was found. For example,
                    // a 503 with body {"message":"down"} gives ServerError(raw body, "down").
                    when (code) {
                        in 500..599 -> {
                            Result.failure(
                                NetworkServiceError.ServerError(errorBodyString, errorMessage)
                            )
                        }
                        else -> {
                            when {
                                errorMessage == null -> {
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBodyString,
                                            errorResponseJsonObject,
                                            null
                                        )
                                    )
                                }
                                // This is a case-insensitive prefix match, so a message that
                                // begins with the UNAUTHORIZED raw value counts as an
                                // authorization failure even when the status is 403 or 400.
                                errorMessage
                                    .uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                    Result.failure(
                                        AuthenticationError.Unauthorized
                                    )
                                }
                                // Only the message is upper-cased here, so this matches only if
                                // MISSING_MANDATORY_FIELDS.rawValue is itself upper case.
                                errorMessage
                                    .uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                    Result.failure(
                                        DeleteTrainingsError.MissingMandatoryFields
                                    )
                                }
                                else -> {
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code, errorBodyString, errorResponseJsonObject, errorMessage
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Refreshes the auth token and sends the request again; reports the original error if the refresh fails
        fun retryAfterUnit(error: Throwable) {
            // On a second authorization failure, the error from the resent request goes to
            // callback, not the first one.
            if (retried) return callback(Result.failure(error))
            retried = true
            // The refresh is forced (true). If it fails, the caller gets the original
            // authorization error, not the refresh error.
            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                tokenResult ->
                if(tokenResult.isSuccess) {
                    val newToken = tokenResult.getOrNull()

                    callRef.element = repository.trainingServiceDataSource.deleteTrainingsForDay(
                        bearerToken = "Bearer $newToken",
                        trainingsToDelete = trainingsToDelete
                    )
                    // `this` here is the enclosing callback, not the lambda, so the resent request
                    // is handled by this same instance. Its response goes through the same mapping,
                    // but another failure goes to callback without another refresh and resend.
                    callRef.element.enqueue(this)
                } else {
                    callback(Result.failure(error))
                }
            }
        }

        // onSuccess returns the same result, so on success callback runs here and the failure
        // handling below is skipped because exceptionOrNull is null.
        val onSuccessResult = result.onSuccess {
            callback(result)
        }
        // Worked path: a 401 maps to Unauthorized, which calls retryAfterUnit. The token is
        // refreshed and the call resent. If the resent call returns 401 again, retried is already
        // true, so callback gets Unauthorized.
        val throwable = onSuccessResult.exceptionOrNull()
        if (throwable != null) {
            when {
                throwable is AuthenticationError.Unauthorized -> {
                    retryAfterUnit(throwable)
                }
                // Only these failures start a resend; MissingMandatoryFields, ServerError,
                // timeouts and other invalid responses go straight to callback.
                throwable is NetworkServiceError.InvalidResponse
                        &&
                        (throwable.httpCode == 401 || throwable.httpCode in 500..599) -> {
                    retryAfterUnit(throwable)
                }
                else -> {
                    callback(Result.failure(throwable))
                }
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {

        // Refreshes the auth token and sends the request again; reports the original error if the refresh fails
        fun retryAfter(error: Throwable) {
            // Unlike retryAfterUnit, this neither checks nor sets retried, and it enqueues this
            // same instance with a new call stored in callRef.
            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                tokenResult ->
                if(tokenResult.isSuccess) {
                    val newToken = tokenResult.getOrNull()

                    callRef.element = repository.trainingServiceDataSource.deleteTrainingsForDay(
                        bearerToken = "Bearer $newToken",
                        trainingsToDelete = trainingsToDelete
                    )
                    callRef.element.enqueue(this)
                } else {
                    callback(Result.failure(error))
                }
            }
        }

        // Each branch wraps the exception as a typed connection error, keeping t as its cause, and
        // then applies the same retry checks as onResponse.
        when(t) {
            is UnknownHostException -> {
                // An unresolved host becomes CannotResolveHost, which lets callers tell a missing
                // network or DNS failure apart from a timeout.
                val result = Result.failure<Unit>(
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                )
                // The result is built as a failure, so this onSuccess block never runs and control
                // always reaches the failure checks.
                val onSuccessResult = result.onSuccess {
                    callback(result)
                }
                val throwable = onSuccessResult.exceptionOrNull()
                if(throwable != null) {
                    when {
                        throwable is AuthenticationError.Unauthorized -> {
                            retryAfter(throwable)
                        }
                        throwable is NetworkServiceError.InvalidResponse
                                &&
                                (throwable.httpCode == 401 || throwable.httpCode in 500..599) -> {
                            retryAfter(throwable)
                        }
                        else -> {
                            callback(Result.failure(throwable))
                        }
                    }
                }

            }
            is SocketTimeoutException -> {
                val result = Result.failure<Unit>(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                )
                val onSuccessResult = result.onSuccess {
                    callback(result)
                }
                val throwable = onSuccessResult.exceptionOrNull()
                if(throwable != null) {
                    when {
                        throwable is AuthenticationError.Unauthorized -> {
                            retryAfter(throwable)
                        }
                        throwable is NetworkServiceError.InvalidResponse
                                &&
                                (throwable.httpCode == 401 || throwable.httpCode in 500..599) -> {
                            retryAfter(throwable)
                        }
                        else -> {
                            callback(Result.failure(throwable))
                        }
                    }
                }

            }
            else -> {
                // Exceptions other than host-resolution and socket timeouts are wrapped in the
                // generic NetworkServiceError.Failure.
                val result = Result.failure<Unit>(NetworkServiceError.Failure(t))
                val onSuccessResult = result.onSuccess {
                    callback(result)
                }
                val throwable = onSuccessResult.exceptionOrNull()
                if(throwable != null) {
                    when {
                        throwable is AuthenticationError.Unauthorized -> {
                            retryAfter(throwable)
                        }
                        throwable is NetworkServiceError.InvalidResponse
                                &&
                                (throwable.httpCode == 401 || throwable.httpCode in 500..599) -> {
                            retryAfter(throwable)
                        }
                        else -> {
                            callback(Result.failure(throwable))
                        }
                    }
                }
            }
        }
    }

}
