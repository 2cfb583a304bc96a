/*
 * Handles the result of a token refresh that follows a failed create-training attempt. On success
 * it registers the new token and builds a fresh create-training call with it. It sends that call
 * only if the device has a network and the availability check passes, through
 * AvailabilityCallback. On failure the caller receives the original error passed in, not the
 * refresh failure.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call

class TokenRefreshCallback (
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val training: NewTrainingDto
): (Result<String>) -> Unit {

    override fun invoke(tokenResult: Result<String>) {
        tokenResult.onSuccess { refreshedToken ->
            try {
                // Later lookups of FirebaseToken get the refreshed value from this factory.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(refreshedToken))
                val enqueue =
                    repository.trainingServiceDataSource.createTraining(
                        token = BearerToken(refreshedToken).toString(),
                        training = training
                    )

                // The call is built before the network check, so it is stored in callRef below
                // even when it is never sent.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepo = getInjected(AvailabilityRepository::class)
                    availabilityRepo.isAvailable(AvailabilityCallback(callback, enqueue))
                }

                callRef.element = enqueue

            } catch (exception: Throwable) {
                // Any exception while registering, building or dispatching the call is reported to
                // the caller and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        tokenResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
