/*
 * Does the same post-refresh work as the inline retry handler. It registers the new token through
 * FirebaseTokenProvider, rebuilds the training-history call with a bearer header, and checks
 * connectivity and then backend availability. Only then does it enqueue the retry, passing
 * response handling to ExercisesResponseCallback with the same callback. A failed refresh reports
 * the error that originally triggered it.
 */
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

// Stores the refreshed token and retries the request; reports the original error if the refresh failed.
class TokenRefreshHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // The provider captures newToken, so each FirebaseToken it builds carries the
                // refreshed value.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                val retryCall = repository.exerciseServiceDataSource
                    .athleteExercisesForTrainingHistory(BearerToken(newToken).toString())

                // An offline device gets NetworkUnavailable and the call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable { available ->
                        if (!available) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        } else {
                            // Only here does the request go out; every outcome of the retry
                            // reaches callback through this handler.
                            retryCall.enqueue(ExercisesResponseCallback(callback))
                        }
                    }
                }

                // The call is stored whether or not it was enqueued.
                callRef.element = retryCall
            } catch (t: Throwable) {
                // Catches failures from registration, call creation and the checks, not errors
                // raised later by the enqueued request.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // This is null after a successful refresh, so the original error is reported only when the
        // refresh itself failed.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
