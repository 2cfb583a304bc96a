/*
 * Continues a training-deletion request after a token refresh attempt. With a new token, it
 * registers a provider for it, builds the delete call with that bearer token and checks device
 * network and then backend availability before the call can be enqueued. It then stores the call
 * in the shared reference. If the refresh fails, it reports the original error instead.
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

class TokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingsToDelete: TrainingsToDeleteDto,
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                @Suppress("warnings") registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))

                val call = repository.trainingServiceDataSource.deleteTrainingsForDay(
                    BearerToken(newToken).toString(),
                    trainingsToDelete
                )

                // With no network, the callback fails at once, and the built call is never
                // enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // check if backend is available
                    val availability = getInjected(AvailabilityRepository::class)
                    availability.isAvailable(AvailabilityCallback(callback, call))
                }

                // The reference is updated even when the call was not enqueued, but only if
                // nothing above threw.
                callRef.element = call
            } catch (throwable: Throwable) {
                // Any exception while registering, building the call or checking availability is
                // reported as a generic failure and then recorded.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The callback receives the error that led to the refresh, not the refresh's own
            // failure.
            callback(Result.failure(error))
        }
    }
}
