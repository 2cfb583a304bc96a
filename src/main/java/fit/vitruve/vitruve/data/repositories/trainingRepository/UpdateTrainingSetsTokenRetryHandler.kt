/*
 * Continues an update of a training's sets after a token refresh completes. A refreshed token goes
 * to registerSingleton as a FirebaseToken and is wrapped as a bearer header for a new update call.
 * With network present, AvailabilityEnqueueCallback then enqueues that call on a positive backend
 * check or fails it as unreachable. A failed refresh instead reports the error stored at
 * construction.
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

class UpdateTrainingSetsTokenRetryHandler(private val callback: (Result<Unit>) -> Unit,
                                          private val callRef: Ref.ObjectRef<Call<Unit>>,
                                          private val error: Throwable,
                                          private val repository: DefaultTrainingRepository,
                                          private val token: String,
                                          private val trainingId: String,
                                          private val updatedTrainingSetsData: UpdateTrainingSetsDto): (Result<String>) -> Unit{

    override fun invoke(result: Result<String>) {
        // This block runs only for a successful refresh, with it bound to the new token string.
        result.onSuccess {// try to update the training sets using the new token
            try {
                registerSingleton(FirebaseToken::class) { FirebaseToken(it) }
                val call = repository.trainingServiceDataSource.updateTrainingSets(BearerToken(it).toString(), trainingId, updatedTrainingSetsData)
                //Check if network is available
                if (!NetworkUtils().isNetworkAvailable()) {
                    // Network is not available, return network error
                    val errorResponse = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(errorResponse))
                } else {
                    // Network is available, check availability and enqueue the call
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The outcome arrives through AvailabilityEnqueueCallback, which forwards the
                    // Retrofit result or a BackendServerUnreachable failure.
                    availabilityRepository.isAvailable(AvailabilityEnqueueCallback(callback, call))
                }
                // The new call is exposed through callRef whichever network branch ran.
                callRef.element = call
            }
            catch (throwable: Throwable) {
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(
                            throwable
                        )
                    )
                )
                // Crashlytics records the exception only after the callback has been notified.
                Firebase.crashlytics.recordException(throwable)
            }
        }
        // Only a failed result reaches this block, and it ignores the refresh exception in favour
        // of the constructor's error.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
