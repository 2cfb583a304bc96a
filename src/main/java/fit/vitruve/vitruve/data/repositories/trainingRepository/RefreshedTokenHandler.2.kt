/*
 * Continues a training-sets update after a token refresh. A new token is registered as the
 * FirebaseToken singleton and used to build a retry of the update; with a network, the retry goes
 * to the availability check, where AvailabilityCheckHandler enqueues it or reports the backend
 * unreachable. callRef is then pointed at the retry. If the refresh fails, the original error is
 * passed on instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UpdateTrainingSetsDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class RefreshedTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String?,
    private val trainingId: String,
    private val updatedTrainingSetsData: UpdateTrainingSetsDto
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        val callback = callback
        val callRef = callRef

        // The retry is built before the network check, so it exists for callRef even when it is
        // never sent.
        result.onSuccess { newToken ->
            try {
                registerSingleton(FirebaseToken::class, FreshFirebaseTokenProvider(newToken = newToken))

                // The header comes from newToken, the same value as the FirebaseToken registration
                // above.
                val retryCall = repository.trainingServiceDataSource.updateTrainingSets(
                    token = BearerToken(newToken).toString(),
                    trainingId = trainingId,
                    updatedTrainingSetsData = updatedTrainingSetsData
                )

                // Without a network the callback fails with NetworkUnavailable and the retry is
                // not enqueued.
                val networkUtils = NetworkUtils()
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                connectionFailure = ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable(
                        AvailabilityCheckHandler(callback = callback, call = retryCall)
                    )
                }
                // This is set after either branch, so callRef holds the retry whether or not it
                // was sent.
                callRef.element = retryCall
            } catch (rethrown: Throwable) {
                // Any throwable from registration, call creation or the checks reaches the
                // callback as NetworkServiceError.Failure and is also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(throwable = rethrown)))
                Firebase.crashlytics.recordException(rethrown)
            }
        }
        // The caller gets the error that led to the refresh, not the reason the refresh failed.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
