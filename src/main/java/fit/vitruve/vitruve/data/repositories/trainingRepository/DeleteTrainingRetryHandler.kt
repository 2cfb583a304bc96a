/*
 * Continues a delete-training request after a token refresh finishes. With a new token, it
 * registers a supplier for that token as the FirebaseToken singleton and builds the delete call
 * with the new bearer header. The call is sent only if the device has network and the backend
 * reports itself available, and it is also written to the shared reference. A failed refresh
 * completes with the original error passed in, not with the refresh error.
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

class DeleteTrainingRetryHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        val completion = callback
        val retriedCallRef = callRef

        result.onSuccess { newToken ->
            try {
                registerSingleton(FirebaseToken::class, RetryFirebaseTokenSupplier(newToken))
                val call = repository.trainingServiceDataSource.deleteTraining(BearerToken(newToken).toString(), trainingId)

                if (!NetworkUtils().isNetworkAvailable()) {
                    completion(Result.failure(
                        NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )))
                } else {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable((DeleteTrainingRetryAvailabilityCallback(completion, call)))
                }
                // This runs after the availability check has started, and also when the network
                // was unavailable, so the reference holds the new call in both cases.
                retriedCallRef.element = call
            } catch (theCause: Throwable) {
                // Any exception while building or starting the call completes the request with a
                // generic Failure before the exception is recorded.
                completion(Result.failure(NetworkServiceError.Failure(theCause)))
                Firebase.crashlytics.recordException(theCause)
            }
        }.onFailure {
            Log.e("retrofit", "Could not refresh token")
            completion(Result.failure(error))
        }
    }
}
