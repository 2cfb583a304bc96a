/*
 * Runs after a token refresh for a training request. On success it registers the new token, builds
 * a fresh training call with it, and passes the call through the network and backend availability
 * checks before it is enqueued. The shared callRef is then pointed at the new call. On failure the
 * caller receives the error stored at construction, not the refresh error.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Same flow as RetryTrainingTokenRefresh. A successful refresh retries the training request, and a
 * failed one reports the stored error.
 */
class ResentTrainingTokenRefresh(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<TrainingWithSetsDto>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        when {
            result.isSuccess -> {
                // Safe here because isSuccess was checked, so getOrThrow returns the value.
                val newToken = result.getOrThrow()
                try {
                    registerSingleton<FirebaseToken>(ResentTrainingTokenFactory(newToken))
                    // A new call is built because the old one carries the expired bearer token.
                    // trainingId is reused unchanged.
                    val updatedCall = repository.trainingServiceDataSource.training(
                        bearerToken = BearerToken(newToken).toString(),
                        trainingId = trainingId
                    )

                    // Two checks run in order. Local connectivity is checked first, and only then
                    // is the backend asked. The handler enqueues the call only if both pass.
                    if (NetworkUtils().isNetworkAvailable()) {
                        getInjected<AvailabilityRepository>().isAvailable(
                            ResentTrainingAvailabilityHandler(callback, updatedCall)
                        )
                    } else {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                            )
                        )
                    }

                    // This runs after the availability request is made, and also when the network
                    // was unavailable. It does not run if anything above threw.
                    callRef.element = updatedCall
                } catch (throwable: Throwable) {
                    // A throw from registration, call building or the checks is reported as
                    // Failure and recorded to Crashlytics.
                    callback(Result.failure(NetworkServiceError.Failure(throwable)))
                    Firebase.crashlytics.recordException(throwable)
                }
            }
        }

        when {
            // isSuccess and isFailure are exclusive, so only one of the two branches runs per
            // invoke.
            result.isFailure -> {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(error))
            }
        }
    }
}
