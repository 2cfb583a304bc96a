/*
 * Completes a token refresh for a training request. A successful refresh registers the new token
 * as the FirebaseToken provider and creates a training call authorised with it. When the device
 * has network, it asks AvailabilityRepository to check the backend with an EnqueueOnAvailability
 * handler that owns that call. A failed refresh forwards the error given to the constructor.
 * Either way the callback receives a Result, and any exception raised along the success path is
 * turned into NetworkServiceError.Failure and logged to Crashlytics.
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

class RefreshTokenResultHandler(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<TrainingWithSetsDto>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
) : ((Result<String>) -> Unit) {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                // The bearer comes from newToken, so the retried call uses the refreshed
                // credential.
                val call = repository.trainingServiceDataSource.training(
                    bearerToken = BearerToken(newToken).toString(), trainingId
                )

                with(NetworkUtils()) {
                    // No network means an immediate NetworkUnavailable failure and no backend
                    // availability check.
                    if (!isNetworkAvailable()) {
                        val error =
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        callback(Result.failure(error))
                    } else {
                        val availabilityRepository = getInjected(AvailabilityRepository::class)
                        availabilityRepository.isAvailable(
                            EnqueueOnAvailability(callback, call)
                        )
                    }
                }
                // The call is stored on both branches, so the holder can reference a call that was
                // never enqueued.
                callHolder.element = call
            } catch (error: Throwable) {
                // A throw before the holder assignment leaves callHolder pointing at its earlier
                // call.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure is only logged; the callback sees the error this handler was
            // built with.
            callback(Result.failure(this.error))
        }
    }
}
