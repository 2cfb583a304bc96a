/*
 * Retries an exercise update once a token refresh finishes. It receives the refresh result,
 * registers the new token, and checks device connectivity and then backend availability. Only then
 * does it send the PATCH-style update call, turning every HTTP status or transport failure into a
 * typed Result for the caller's callback. The built call is placed in the shared reference. A
 * failed refresh reports the original error the handler was built with, not the refresh exception.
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
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the completion function for a token refresh; error is the failure that caused the
 * refresh and is what the caller sees if the refresh itself fails.
 */
internal class UpdateExerciseRetryHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto?>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any?>,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registered before the call is built, so later lookups of FirebaseToken yield the
                // refreshed token rather than the stale one.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                // The call is only built here; nothing is sent until enqueue runs after both
                // connectivity checks pass.
                val call = repository.exerciseServiceDataSource.updateExercise("${BearerToken(newToken)}", exerciseId, updatedFields)
                // Device connectivity is checked first and synchronously; backend reachability is
                // only asked for when the device is online, and its answer arrives through a
                // callback.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }
                        call.enqueue(object : Callback<ExerciseDto?> {
                            override fun onResponse(
                                call: Call<ExerciseDto?>,
                                response: Response<ExerciseDto?>,
                            ) {
                                val statusCode = response.raw().code
                                // Body is read only for successful responses, so result stays null
                                // for any error status even if a body exists.
                                val result: ExerciseDto? = if (response.isSuccessful) response.body() else null
                                // Unit-typed responses count as successful on any 2xx without a body
                                if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
                                    callback(Result.success(Unit as ExerciseDto))
                                } else if (result != null && statusCode in 200..299) {
                                    callback(Result.success(result))
                                } else if (statusCode == 401) {
                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                } else if (statusCode == 408) {
                                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                } else {
                                    // Reached for every non-2xx status except 401 and 408, and for
                                    // a 2xx with no body.
                                    val errorBodyString = response.errorBody()?.string()
                                    var delegate: JsonElement? = null
                                    var message: String? = null
                                    try {
                                        // Malformed or non-object bodies throw here or at
                                        // asJsonObject; the catch records the throwable and resets
                                        // both values, so such responses fall through to
                                        // InvalidResponse without a message.
                                        delegate = JsonParser.parseString(errorBodyString)
                                        message = delegate?.asJsonObject?.get("message")?.asString
                                    } catch (error: Throwable) {
                                        Firebase.crashlytics.recordException(error)
                                        delegate = null
                                        message = null
                                    }
                                    // Server errors win over message matching: a 503 whose body
                                    // carries any message still yields ServerError with the raw
                                    // body and that message.
                                    if (statusCode in 500..599) {
                                        callback(Result.failure(NetworkServiceError.ServerError(errorBodyString, message)))
                                    } else if (message == null) {
                                        callback(Result.failure(NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorBodyString,
                                            delegate,
                                            null)))
                                    } else if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                    } else {
                                        // Only the message is upper-cased, so a message
                                        // "exercise_not_found" matches a raw value spelled
                                        // entirely in capitals but not one in mixed case.
                                        val specificError: Throwable? = when (message.uppercase()) {
                                            ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                            ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> UpdateExercisesError.MaxFavouritesReached()
                                            else -> null
                                        }
                                        // A message matching none of the known values still fails,
                                        // as InvalidResponse carrying the status, body, parsed
                                        // JSON and message.
                                        specificError?.let { error ->
                                            callback(Result.failure(error))
                                        } ?: callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBodyString, delegate, message)))
                                    }
                                }
                            }
                            override fun onFailure(
                                call: Call<ExerciseDto?>,
                                t: Throwable,
                            ) {
                                // Transport failures are split by exception type: DNS failure and
                                // socket timeout become specific connection errors, anything else
                                // is wrapped as a generic Failure.
                                if (t is UnknownHostException) {
                                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                } else if (t is SocketTimeoutException) {
                                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                } else {
                                    callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }
                // Stored even when the device is offline or the backend check later fails, so the
                // shared reference always points at the latest call built.
                callRef.element = call
            } catch (error: Throwable) {
                // Catches only what throws synchronously in this block (registration, call
                // building, connectivity check, availability lookup); the failure is reported to
                // the caller before being recorded.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        // Runs only for a failed refresh, since success and failure are exclusive; the exception
        // is logged generically and the stored original error is reported instead.
        result.exceptionOrNull()?.let { exception ->
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
