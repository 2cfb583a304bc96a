package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * @param callback The callback receiving the result of the exercise update.
 * @param callRef A reference to the Retrofit Call used to update the exercise.
 * @param error The original error instance.
 * @param repository The exercise repository.
 * @param token The current bearer token.
 * @param exerciseId The ID of the exercise to update.
 * @param updatedFields The fields to update in the exercise.
 */
private class UpdateExerciseTokenRefresh(
    private val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any?>
) : (Result<String>) -> Unit {
    /**
     * Handles the outcome of a token refresh. On success it rebuilds and retries the update. On
     * failure it reports the original error, not the refresh error.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // Token refreshed successfully
            val bearerToken: String = result.getOrThrow()
            // An exception while building or dispatching the retry is caught below, so the
            // callback still receives a failure.
            try {
                // Register the new token under this function's dedicated provider.
                registerSingleton(FirebaseToken::class, UpdateExerciseTokenProvider(bearerToken))
                // Reinitialize the Retrofit call using the updated repository
                val newCall: Call<ExerciseDto> = repository.exerciseServiceDataSource.updateExercise(
                    BearerToken(bearerToken).toString(),
                    exerciseId,
                    updatedFields
                )
                val networkUtils = NetworkUtils()
                // Local connectivity is checked first, so a device with no network reports
                // NetworkUnavailable without querying the backend.
                if (!networkUtils.isNetworkAvailable()) {
                    // Return a NetworkService.ConnectionError with reason NetworkUnavailable
                    callback(
                        Result.failure<Unit>(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected()
                    val networkCheck = UpdateExerciseNetworkCheck(
                        callback = callback,
                        call = newCall
                    )
                    // The retried call is enqueued only if the backend reports as reachable.
                    availabilityRepository.isAvailable(networkCheck)
                }
                // Update the reference to the new Retrofit call
                callRef.element = newCall
            } catch (e: Throwable) {
                // Building or dispatching the retried call failed
                callback(
                    Result.failure(exception = NetworkServiceError.Failure(e))
                )
                // The failure is delivered to the callback before the exception is recorded.
                Firebase.crashlytics.recordException(e)
            }
        }
        // A Result is always either success or failure, so only one of the two branches runs.
        if (result.exceptionOrNull() != null) {
            // Refresh token operation failed
            Log.e("retrofit", "Could not refresh token")
            // Report the original error
            callback(Result.failure(error))
        }
    }
}
