/*
 * Turns the outcome of an exercise update request into a Result<ExerciseDto> and hands it to the
 * caller's callback. Retrofit calls onResponse when a reply arrives and onFailure when an
 * exception occurs instead. Each path builds either a success or a typed failure: authentication,
 * connection, server, update-specific or invalid response. A failure that passes the
 * authentication check forces a token refresh. The same update is then rebuilt with the new token,
 * stored in the shared call reference and run again through the repository. Every other result
 * goes straight to the callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The callback receives the result as its receiver. callRef is shared with whoever started the
 * request and is overwritten with the retried call. The repository supplies the data source and
 * internalUpdateExercise. exerciseId and updatedFields are kept so the identical update can be
 * rebuilt after a token refresh.
 */
class DefaultExerciseRepositoryUpdateExerciseCallback(
    private val callback: Result<ExerciseDto>.() -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any?>
) : Callback<ExerciseDto> {

    /**
     * Branches are tried in order: unit-typed success, 2xx with a body, 401, 408, then everything
     * else. The order matters: a 401 or 408 never reaches the error-body parsing. A 2xx reply with
     * a null body fails the second test and falls through to the last branch.
     */
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // The status code comes from the underlying OkHttp response, so every branch can test it
        // even when no body was converted.
        val code = response.raw().code
        // The body is taken only for successful replies, so raw is null for every non-2xx code;
        // the later branches decide by code rather than by raw.
        val raw = if (response.isSuccessful) response.body() else null

        when {
            // CASE 1: Success but no body (Unit return type)
            ExerciseDto::class.java == Unit::class.java && code in 200..299 -> {
                // Taken only when the declared response class is Unit; the Unit object is cast to
                // the response type so it can be wrapped as a success.
                val result = Result.success(Unit as ExerciseDto)
                // The callback uses the result as its receiver. For a success it runs here, and
                // exceptionOrNull below returns null, which ends the branch without any refresh.
                if (result.isSuccess) result.callback()
                // For a failure, the error decides between a token refresh and a direct report;
                // every branch in this class repeats this same step.
                result.exceptionOrNull()?.let { error ->
                    when {
                        // && binds tighter than ||, so the status test applies only to
                        // InvalidResponse. Unauthorized always qualifies; InvalidResponse
                        // qualifies only with httpCode 401 or 500 to 599, so InvalidResponse with
                        // 404 is reported directly.
                        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
                            // The refresh is forced with true, and its completion lambda receives
                            // a Result holding the new token. If the refresh fails, the original
                            // failure is reported to the callback, not the refresh error.
                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) { additionalInfo ->
                                when {
                                    additionalInfo.isSuccess -> {
                                        // The enclosing class is named so the local refers to the
                                        // shared reference, not to anything inside the lambda.
                                        val callRef = this@DefaultExerciseRepositoryUpdateExerciseCallback.callRef
                                        // The retried call uses the refreshed token with the same
                                        // exercise id and fields. It is written into the shared
                                        // reference so its holder now sees the new call rather
                                        // than the finished one.
                                        callRef.element = repository.exerciseServiceDataSource.updateExercise(additionalInfo.getOrThrow(), exerciseId,updatedFields)
                                        // The repository runs the retry and delivers its result to
                                        // the same callback, so nothing more is delivered from
                                        // here. If the data source returned null, the elvis throws
                                        // IllegalStateException inside the refresh lambda instead
                                        // of calling back.
                                        repository.internalUpdateExercise(
                                            callRef.element
                                                ?: throw IllegalStateException("Should not be null since we call refreshToken with forceRefresh was true"),
                                            callback
                                        )
                                    }

                                    else -> callback(result)
                                }
                            }
                        }

                        else -> callback(result)
                    }
                }
                return
            }

            // CASE 2: Success with body
            raw != null && code in 200..299 -> {
                // The converted body becomes the success value; as in the first branch, the
                // callback runs immediately and the failure handling below does nothing.
                val result = Result.success(raw)
                if (result.isSuccess) result.callback()
                result.exceptionOrNull()?.let { error ->
                    when {
                        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
                            // Same forced refresh and rebuild as in the first branch, reached only
                            // if the result were a failure.
                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) { additionalInfo ->
                                when {
                                    additionalInfo.isSuccess -> {
                                        val callRef = this@DefaultExerciseRepositoryUpdateExerciseCallback.callRef
                                        callRef.element = repository.exerciseServiceDataSource.updateExercise(additionalInfo.getOrThrow(), exerciseId,updatedFields)
                                        repository.internalUpdateExercise(
                                            callRef.element
                                                ?: throw IllegalStateException("Should not be null since we call refreshToken with forceRefresh was true"),
                                            callback
                                        )
                                    }

                                    else -> callback(result)
                                }
                            }
                        }

                        else -> callback(result)
                    }
                }
                return
            }

            // CASE 3: Unauthorized (401)
            code == 401 -> {
                // A 401 maps to Unauthorized without reading the error body. That error passes the
                // refresh check, so every 401 leads to a forced token refresh and a rebuilt
                // update.
                val authError = AuthenticationError.Unauthorized
                val result = Result.failure<ExerciseDto>(authError)
                // isSuccess is false for this failure, so the callback is not invoked here. It is
                // reached only through the refresh outcome or the fallback below.
                if (result.isSuccess) result.callback()
                result.exceptionOrNull()?.let { error ->
                    when {
                        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
                            // On refresh success the retry replaces the call in callRef; on
                            // refresh failure the caller gets Unauthorized.
                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) { additionalInfo ->
                                when {
                                    additionalInfo.isSuccess -> {
                                        val callRef = this@DefaultExerciseRepositoryUpdateExerciseCallback.callRef
                                        callRef.element = repository.exerciseServiceDataSource.updateExercise(additionalInfo.getOrThrow(), exerciseId,updatedFields)
                                        repository.internalUpdateExercise(
                                            callRef.element
                                                ?: throw IllegalStateException("Should not be null since we call refreshToken with forceRefresh was true"),
                                            callback
                                        )
                                    }

                                    else -> callback(result)
                                }
                            }
                        }

                        else -> callback(result)
                    }
                }
                return
            }

            // CASE 4: 408 Timeout
            code == 408 -> {
                // A 408 becomes a connection timeout with no underlying exception, since only the
                // status code is known here.
                val timeoutError = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                val result = Result.failure<ExerciseDto>(timeoutError)
                if (result.isSuccess) result.callback()
                // The timeout error goes through the same refresh check as the other branches
                // before reaching the callback.
                result.exceptionOrNull()?.let { error ->
                    when {
                        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) { additionalInfo ->
                                when {
                                    additionalInfo.isSuccess -> {
                                        val callRef = this@DefaultExerciseRepositoryUpdateExerciseCallback.callRef
                                        callRef.element = repository.exerciseServiceDataSource.updateExercise(additionalInfo.getOrThrow(), exerciseId,updatedFields)
                                        repository.internalUpdateExercise(
                                            callRef.element
                                                ?: throw IllegalStateException("Should not be null since we call refreshToken with forceRefresh was true"),
                                            callback
                                        )
                                    }

                                    else -> callback(result)
                                }
                            }
                        }

                        else -> callback(result)
                    }
                }
                return
            }

            // CASE 5: All other error codes
            else -> {
                // The error body is read once as a string, because an OkHttp response body can be
                // consumed only once; later steps reuse this text.
                val errorBody = response.errorBody()?.string()
                // These hold whatever parsing reached before any failure. They feed both the
                // classification and the InvalidResponse built further down.
                var jsonElement: JsonElement? = null
                var json: JsonObject? = null
                var errorMessage: String? = null
                var errorType: Throwable? = null

                try {
                    jsonElement = JsonParser.parseString(errorBody)
                    // asJsonObject throws when the body is valid JSON but not an object, for
                    // example an array.
                    json = jsonElement?.asJsonObject
                    // Only a top-level "message" field is read; if the field is missing,
                    // errorMessage stays null.
                    errorMessage = json?.get("message")?.asString
                } catch (e: Throwable) {
                    // Any parse failure is recorded to Crashlytics and does not stop the handling.
                    // The reply is then classified as if it had no message.
                    Firebase.crashlytics.recordException(e)
                    // jsonElement is cleared as well, so a body such as [1,2], which parses but is
                    // not an object, reaches InvalidResponse with a null JSON element.
                    jsonElement = null
                    errorMessage = null
                }

                when {
                    // Any code from 500 to 599 becomes ServerError whatever its message. For
                    // example, a 503 whose message begins with the unauthorized text is still a
                    // server error.
                    code in 500..599 -> {
                        errorType = NetworkServiceError.ServerError(
                            errorBody,
                            errorMessage
                        )
                    }

                    // Codes outside 5xx are classified by their message. Without a message,
                    // errorType stays null and the fallback below applies.
                    errorMessage != null -> {
                        when {
                            // A case-insensitive prefix test on both sides. A message that starts
                            // with the UNAUTHORIZED raw value maps to Unauthorized even when the
                            // status was, say, 403.
                            errorMessage.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                errorType = AuthenticationError.Unauthorized
                            }

                            else -> {
                                // Other messages must equal a raw value exactly after only the
                                // message is upper-cased; the raw values are compared as they are.
                                // Any other text leaves errorType null.
                                errorType = when (errorMessage.uppercase()) {
                                    ErrorMessage.NO_EXERCISE_DATA.rawValue -> {
                                        UpdateExercisesError.NoExerciseData()
                                    }

                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                        UpdateExercisesError.NotEnoughPermissions()
                                    }

                                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> {
                                        UpdateExercisesError.ExerciseNotFound()
                                    }

                                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                                        UpdateExercisesError.MaxFavouritesReached()
                                    }

                                    else -> null
                                }
                            }
                        }
                    }
                }

                // errorType is null when the reply fits no known category; otherwise it holds one
                // of the errors chosen above.
                when (val error = errorType) {
                    null -> {
                        // The fallback keeps the status code, the raw body text, the parsed JSON
                        // and the message. For example, a 400 whose body lacks a message field
                        // yields InvalidResponse(400, body, element, null).
                        val otherError = NetworkServiceError.InvalidResponse(
                            code,
                            errorBody,
                            jsonElement,
                            errorMessage
                        )
                        // The httpCode carried by this error is what the 401 and 5xx part of the
                        // refresh check examines below.
                        val result = Result.failure<ExerciseDto>(otherError)
                        if (result.isSuccess) result.callback()
                        result.exceptionOrNull()?.let { error ->
                            when {
                                error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
                                    // On refresh success the update is rebuilt and rerun;
                                    // otherwise the InvalidResponse itself is reported.
                                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) { additionalInfo ->
                                        when {
                                            additionalInfo.isSuccess -> {
                                                val callRef = this@DefaultExerciseRepositoryUpdateExerciseCallback.callRef
                                                callRef.element = repository.exerciseServiceDataSource.updateExercise(additionalInfo.getOrThrow(), exerciseId,updatedFields)
                                                repository.internalUpdateExercise(
                                                    callRef.element
                                                        ?: throw IllegalStateException("Should not be null since we call refreshToken with forceRefresh was true"),
                                                    callback
                                                )
                                            }

                                            else -> callback(result)
                                        }
                                    }
                                }

                                else -> callback(result)
                            }
                        }
                    }

                    else -> {
                        // A recognised error: ServerError, Unauthorized, or one of the
                        // update-specific errors.
                        val result = Result.failure<ExerciseDto>(error)
                        if (result.isSuccess) result.callback()
                        // This lambda's error shadows the outer one but is the same throwable,
                        // since the result was built from it.
                        result.exceptionOrNull()?.let { error ->
                            when {
                                error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
                                    // An Unauthorized taken from the message prefix goes through
                                    // this refresh and retry just like a 401.
                                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) { additionalInfo ->
                                        when {
                                            additionalInfo.isSuccess -> {
                                                val callRef = this@DefaultExerciseRepositoryUpdateExerciseCallback.callRef
                                                callRef.element = repository.exerciseServiceDataSource.updateExercise(additionalInfo.getOrThrow(), exerciseId,updatedFields)
                                                repository.internalUpdateExercise(
                                                    callRef.element
                                                        ?: throw IllegalStateException("Should not be null since we call refreshToken with forceRefresh was true"),
                                                    callback
                                                )
                                            }

                                            else -> callback(result)
                                        }
                                    }
                                }

                                else -> callback(result)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by Retrofit when no usable reply was received. The exception is wrapped by type: host
     * lookup failure, socket timeout, or anything else as a generic failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                // A host lookup failure keeps the UnknownHostException as the cause of the
                // connection error.
                val hostError = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
                val result = Result.failure<ExerciseDto>(hostError)
                // The result is always a failure here, so the callback runs only through the check
                // below.
                if (result.isSuccess) result.callback()
                result.exceptionOrNull()?.let { error ->
                    when {
                        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) { additionalInfo ->
                                when {
                                    additionalInfo.isSuccess -> {
                                        val callRef = this@DefaultExerciseRepositoryUpdateExerciseCallback.callRef
                                        callRef.element = repository.exerciseServiceDataSource.updateExercise(additionalInfo.getOrThrow(), exerciseId,updatedFields)
                                        repository.internalUpdateExercise(
                                            callRef.element
                                                ?: throw IllegalStateException("Should not be null since we call refreshToken with forceRefresh was true"),
                                            callback
                                        )
                                    }

                                    else -> callback(result)
                                }
                            }
                        }

                        else -> callback(result)
                    }
                }
            }

            is SocketTimeoutException -> {
                // The SocketTimeoutException is kept as the cause, unlike the 408 branch, which
                // passes null.
                val timeoutError = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
                val result = Result.failure<ExerciseDto>(timeoutError)
                if (result.isSuccess) result.callback()
                result.exceptionOrNull()?.let { error ->
                    when {
                        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) { additionalInfo ->
                                when {
                                    additionalInfo.isSuccess -> {
                                        val callRef = this@DefaultExerciseRepositoryUpdateExerciseCallback.callRef
                                        callRef.element = repository.exerciseServiceDataSource.updateExercise(additionalInfo.getOrThrow(), exerciseId,updatedFields)
                                        repository.internalUpdateExercise(
                                            callRef.element
                                                ?: throw IllegalStateException("Should not be null since we call refreshToken with forceRefresh was true"),
                                            callback
                                        )
                                    }

                                    else -> callback(result)
                                }
                            }
                        }

                        else -> callback(result)
                    }
                }
            }

            else -> {
                // Any other throwable is wrapped as a generic failure and handled like the others.
                val genericError = NetworkServiceError.Failure(t)
                val result = Result.failure<ExerciseDto>(genericError)
                if (result.isSuccess) result.callback()
                result.exceptionOrNull()?.let { error ->
                    when {
                        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
                            // Same forced refresh, rebuild and retry as in every other branch,
                            // with the original failure reported if the refresh fails.
                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) { additionalInfo ->
                                when {
                                    additionalInfo.isSuccess -> {
                                        val callRef = this@DefaultExerciseRepositoryUpdateExerciseCallback.callRef
                                        callRef.element = repository.exerciseServiceDataSource.updateExercise(additionalInfo.getOrThrow(), exerciseId,updatedFields)
                                        repository.internalUpdateExercise(
                                            callRef.element
                                                ?: throw IllegalStateException("Should not be null since we call refreshToken with forceRefresh was true"),
                                            callback
                                        )
                                    }

                                    else -> callback(result)
                                }
                            }
                        }

                        else -> callback(result)
                    }
                }
            }
        }
    }
}
