/*
 * Continues a training-set update after a token refresh attempt. When the refresh succeeds, it
 * registers the new token as the injected FirebaseToken and rebuilds the updateTrainingSets
 * request with that bearer token. If the device has a network, it asks AvailabilityRepository for
 * backend availability through AvailabilityEnqueuer, which sends the request. The rebuilt call is
 * written into the shared call reference, so whoever holds that reference sees the current
 * request. When the refresh fails, the caller gets the error that triggered the refresh.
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

class TokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
    private val dto: UpdateTrainingSetsDto
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess {
            try {
                // The refreshed token is registered before the request is rebuilt, so it stays in
                // place even if the network check below fails the callback.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(it))

                val newCall = repository.trainingServiceDataSource.updateTrainingSets(
                    BearerToken((it)).toString(),
                    trainingId,
                    dto
                )

                // Without a network, the request is built but never sent, and the callback gets
                // NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val availabilityRepository =
                        getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(AvailabilityEnqueuer(callback, newCall))
                }
                // This runs after either branch, so the reference points to the new call even when
                // that call was never enqueued.
                call.element = newCall
            } catch (ex: Throwable) {
                // An exception from registration, request building or the availability lookup
                // fails the callback with Failure before it is recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(ex)))
                Firebase.crashlytics.recordException(ex)
            }
        }.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure itself is discarded; the caller receives the original error that
            // prompted the refresh.
            callback(Result.failure(error))
        }
    }
}
