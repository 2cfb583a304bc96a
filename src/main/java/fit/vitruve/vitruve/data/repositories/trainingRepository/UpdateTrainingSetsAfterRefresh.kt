/*
 * Handles the result of a token refresh for a training sets update. On success it registers the
 * new token and builds a fresh update call with it. It then checks device connectivity, then
 * backend availability, and hands the call to EnqueueTrainingSetsUpdate. callRef is shared with
 * whoever created this object and ends up pointing at the new call.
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

// Repeats the training sets update once a new token has been obtained; if the refresh failed, reports the original error.
internal class UpdateTrainingSetsAfterRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
    private val updatedTrainingSetsData: UpdateTrainingSetsDto,
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Stores the new token as the FirebaseToken singleton before the repeated request
                // is built.
                registerSingleton(FirebaseToken::class, FreshFirebaseToken(newToken))

                val updateTrainingSetsCall =
                    repository.trainingServiceDataSource.updateTrainingSets(
                        BearerToken(newToken).toString(),
                        trainingId,
                        updatedTrainingSetsData,
                    )

                val networkUtils = NetworkUtils()
                // Device connectivity is checked first and yields NetworkUnavailable. Only
                // otherwise is the backend asked, and its answer reaches EnqueueTrainingSetsUpdate
                // as the available flag.
                if (networkUtils.isNetworkAvailable() == false) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        EnqueueTrainingSetsUpdate(
                            callback = callback,
                            call = updateTrainingSetsCall,
                        ),
                    )
                }
                // The new call is stored in both branches, even when it was never enqueued because
                // the network was down. The holder of callRef therefore refers to this call rather
                // than the earlier one.
                callRef.element = updateTrainingSetsCall
            } catch (error: Throwable) {
                // Any exception while registering, building or dispatching becomes a generic
                // Failure; the callback runs before the exception is recorded.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure itself is only logged; the caller receives the error given at
            // construction.
            callback(Result.failure(error))
        }
    }
}
