/*
 * Handles the result of refreshing the token for a delete-training request. A refreshed token is
 * registered as the FirebaseToken singleton through DeleteTrainingFirebaseTokenProvider. It is
 * then used to build a new delete call, whose sending depends first on the device network and then
 * on the availability repository, and DeleteTrainingRetryAvailabilityCallback either enqueues it
 * or fails it. If the refresh fails, the caller gets the error this handler was built with.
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

class DeleteTrainingTokenHandler(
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
                // The token is registered before the call is built, so the singleton is replaced
                // even if a later step throws or the network is down.
                registerSingleton(FirebaseToken::class, DeleteTrainingFirebaseTokenProvider(newToken))
                val call = repository.trainingServiceDataSource.deleteTraining(BearerToken(newToken).toString(), trainingId)

                if (!NetworkUtils().isNetworkAvailable()) {
                    completion(Result.failure(
                        NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )))
                } else {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(DeleteTrainingRetryAvailabilityCallback(completion, call))
                }
                // Every success path that reaches this line stores the call, including the
                // network-unavailable one, so the shared reference holds the latest call.
                retriedCallRef.element = call
            } catch (theCause: Throwable) {
                completion(Result.failure(NetworkServiceError.Failure(theCause)))
                Firebase.crashlytics.recordException(theCause)
            }
        }.onFailure {
            Log.e("retrofit", "Could not refresh token")
            completion(Result.failure(error))
        }
    }
}
