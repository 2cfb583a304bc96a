/*
 * Retries an edit of a non-custom exercise with a freshly refreshed Firebase token, and reports
 * the outcome through a single result callback. The class is a function object that receives the
 * token-refresh result. On success it registers the new token, builds the Retrofit call, and
 * checks device connectivity and then backend availability. Only after both checks pass does it
 * enqueue the call, turning HTTP statuses, error-body messages and transport exceptions into typed
 * failures. On refresh failure it reports the error supplied at construction instead.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Each constructor value is captured for one invocation: callback receives the final outcome,
 * callRef is given the built call, and error is the failure to report when the token could not be
 * refreshed.
 */
internal class EditNoCustomExerciseAfterTokenRefresh(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateDto: UpdateNoCustomExerciseDto,
) : (Result<String>) -> Unit {
    /**
     * Result is either success or failure, so exactly one of the two top-level branches runs, and
     * each path ends in at most one callback.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val firebaseToken = result.getOrThrow()
            try {
                // The refreshed token is registered before the request is built, so later injected
                // lookups of FirebaseToken can get the new value rather than the one that expired.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(
                        firebaseToken
                    )
                }
                // Building the call does not send it; the request only goes out when enqueueCall
                // runs after the availability checks.
                val call = repository.exerciseServiceDataSource.editNoCustomExercise(
                    BearerToken(firebaseToken).toString(), exerciseId, updateDto
                )
                // Wrapping enqueue in a lambda lets the availability callback decide later whether
                // the request is sent at all.
                val enqueueCall = {
                    call.enqueue(object : Callback<ExerciseDto> {
                        override fun onResponse(
                            call: Call<ExerciseDto>,
                            response: Response<ExerciseDto>
                        ) {
                            // The status is read from the raw OkHttp response, so it is available
                            // even when the body could not be converted.
                            val statusCode = response.raw().code
                            val responseBody: ExerciseDto? =
                                if (response.isSuccessful) response.body() else null
                            if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
                                @Suppress("UNCHECKED_CAST")
                                val result = Unit as ExerciseDto
                                callback(Result.success(result))
                                return
                            }

                            // Any non-2xx status, or a 2xx with a null body, goes through error
                            // mapping. 401 and 408 are decided from the status alone, before the
                            // error body is read.
                            if (responseBody == null || statusCode !in 200..299) {
                                if (statusCode == 401) {
                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                    return
                                }

                                if (statusCode == 408) {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(
                                                    null
                                                )
                                            )
                                        )
                                    )
                                    return
                                }

                                // The error body may be null. It is read as a string once, and
                                // that string is reused for parsing and for the failure objects.
                                val errorBody = response.errorBody()?.string()
                                var errorJson: JsonElement? = null
                                var message: String? = null
                                // Any exception thrown while parsing or while pulling the message
                                // field is recorded, and both values are reset to null. The status
                                // checks below then decide the outcome without a message.
                                try {
                                    errorJson = JsonParser.parseString(errorBody)
                                    // asJsonObject throws when the body is valid JSON but not an
                                    // object, such as an array; that case also lands in the catch
                                    // block.
                                    message = errorJson?.asJsonObject?.get("message")?.asString
                                } catch (e: Throwable) {
                                    Firebase.crashlytics.recordException(e)
                                    errorJson = null
                                    message = null
                                }

                                // Server errors take precedence over message matching. For
                                // example, a 503 whose body carries a message still becomes
                                // ServerError(body, message).
                                if (statusCode in 500..599) {
                                    callback(Result.failure(NetworkServiceError.ServerError(
                                        errorBody,
                                        message
                                    )))
                                    return
                                } else if (message == null) {
                                    callback(Result.failure(NetworkServiceError.InvalidResponse(
                                        statusCode, errorBody, errorJson, null
                                    )))
                                    return
                                } else if (message.uppercase().startsWith(
                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                    )
                                ) {
                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                    return
                                }

                                // Only the message is uppercased here; the rawValue constants are
                                // compared as they stand, so a branch matches only when its
                                // rawValue is itself uppercase.
                                val error: Throwable? = when(message.uppercase()) {
                                    ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount

                                    else -> null
                                }
                                if (error != null) {
                                    callback(Result.failure(error))
                                    return
                                }

                                // A message that matched no known constant is still passed along
                                // inside InvalidResponse, alongside the status and body.
                                callback(Result.failure(NetworkServiceError.InvalidResponse(
                                    statusCode, errorBody, errorJson, message
                                )))
                                return
                            }

                            // Reached only for a 2xx status with a non-null body; every other case
                            // has already returned above.
                            if (responseBody != null) {
                                callback(Result.success(responseBody))
                                return
                            }
                        }

                        // Transport-level exceptions are sorted by type: DNS failures and socket
                        // timeouts get specific connection errors, and anything else is wrapped as
                        // a generic Failure.
                        override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                            when (t) {
                                is UnknownHostException -> {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(t)
                                            )
                                        )
                                    )
                                    return
                                }

                                is SocketTimeoutException -> {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(t)
                                            )
                                        )
                                    )
                                    return
                                }

                                else -> {
                                    callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        }
                    })
                }

                // The local connectivity check runs synchronously first. When it fails, the
                // backend is never queried and no request is enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                    if (!isAvailable) {
                        // An unreachable backend is reported without sending the request, so the
                        // server is not contacted at all.
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.BackendServerUnreachable
                                )
                            )
                        )
                        return@isAvailable
                    }

                    enqueueCall()
                }

                // The call is stored in callRef whether or not it ends up being enqueued, because
                // this line runs right after the availability check is started.
                callRef.element = call
            } catch (tt: Throwable) {
                // Any exception thrown while registering the token, building the call or starting
                // the checks is reported as a Failure and also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(tt)))
                Firebase.crashlytics.recordException(tt)
            }
        }

        // The refresh failure's own exception is only logged. The callback receives the error
        // given at construction instead.
        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
