/*
 * Continues a delete-trainings request after its token refresh completes. On success it registers
 * a RefreshedFirebaseTokenProvider for the new token, rebuilds the delete call with that bearer
 * token, and stores the new call in the shared reference. It sends the call through
 * DeleteTrainingsAvailabilityHandler, but only when the network is up. Errors while doing so
 * become a Failure and are recorded to Crashlytics.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingsToDeleteDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Handles the result of a token refresh: on success the delete request is built again and sent,
 * on failure the original error is passed to the callback.
 */
internal class DeleteTrainingsTokenRefreshHandler(
    val callback: (Result<Any?>) -> Unit,
    val callRef: Ref.ObjectRef<Call<Unit>?>,
    val error: Throwable,
    val repository: DefaultTrainingRepository,
    val token: String,
    val trainingsToDelete: TrainingsToDeleteDto
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // The provider is swapped in before the new request is built, so FirebaseToken
                // resolves to the refreshed value from here on.
                registerSingleton(FirebaseToken::class, RefreshedFirebaseTokenProvider(newToken))
                val retriedCall = repository.trainingServiceDataSource.deleteTrainingsForDay(
                    BearerToken(newToken).toString(),
                    trainingsToDelete
                )
                // A missing network short-circuits with NetworkUnavailable; the built call is
                // stored below but not enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    // The availability handler enqueues the call with DeleteTrainingsCallback, not
                    // the retry callback, when the backend is reachable.
                    getInjected(AvailabilityRepository::class).isAvailable(
                        DeleteTrainingsAvailabilityHandler(callback = callback, call = retriedCall)
                    )
                }
                // Written after sending has begun, on either branch, so the shared reference
                // points at the rebuilt call.
                callRef.element = retriedCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // Exactly one of the success and failure branches runs. A failed refresh is logged, and
        // the callback gets the constructor's original error, not the refresh error.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
