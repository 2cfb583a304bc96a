/*
 * Handles the outcome of a token refresh for a finish-training request. On success it registers a
 * provider for the new token, builds a fresh finishTraining call with it, checks the local network
 * and then the backend's availability, hands the call to FinishTrainingAvailabilityHandler, and
 * stores the call in the shared reference. If the refresh fails, it logs and passes the original
 * error to the callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.Result
import kotlin.jvm.internal.Ref
import retrofit2.Call

// Retries finishing a training once a fresh token is available; reports the original error if refreshing failed.
class FinishTrainingTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // A Result is either a success or a failure, so exactly one of the two branches below
        // runs.
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenProvider(newToken = newToken)
                )
                val call = repository.trainingServiceDataSource.finishTraining(
                    bearerToken = BearerToken(newToken).toString(),
                    trainingId = trainingId
                )

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        FinishTrainingAvailabilityHandler(
                            callback = callback,
                            call = call
                        )
                    )
                }
                // The reference is updated even when the network check fails, and only after the
                // availability request has been started.
                callRef.element = call
            } catch (e: Throwable) {
                // A throw from registration, call creation or the availability request fails the
                // callback and is recorded, and callRef then keeps its earlier call.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
