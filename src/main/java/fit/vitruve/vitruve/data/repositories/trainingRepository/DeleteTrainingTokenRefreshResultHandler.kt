/*
 * Handles the result of refreshing the auth token for a training deletion. On success it registers
 * the new token as the FirebaseToken singleton, builds a fresh delete call with it and stores that
 * call in callHolder. The call is enqueued only when the device has network and the availability
 * repository reports the backend reachable, through EnqueueWhenAvailable and
 * DeleteTrainingResponseCallback. If the refresh fails, the callback gets the original error that
 * led to the refresh.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * The error is the failure from the first delete attempt, and it is returned unchanged if the
 * refresh fails.
 */
class DeleteTrainingTokenRefreshResultHandler(val callback: (Result<Unit>) -> Unit, val callHolder: Ref.ObjectRef<Call<Unit>>, val error: Throwable, val repository: DefaultTrainingRepository, val token: String, val trainingId: String) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registering before building the call means code that resolves FirebaseToken
                // afterwards receives the refreshed token.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                val call = repository.trainingServiceDataSource.deleteTraining(BearerToken(newToken).toString(), trainingId)
                // With no network the call is built but never enqueued, and the callback gets
                // NetworkUnavailable.
                if(!NetworkUtils().isNetworkAvailable()){
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }else{
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(EnqueueWhenAvailable(callback, call))
                }
                // The holder is updated after the branch, so it refers to the new call whether or
                // not the call was enqueued.
                callHolder.element = call
            } catch (throwable: Throwable) {
                // Any throw while building or dispatching the call is reported once as a Failure
                // and recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }
        // A Result is either success or failure, so only one of the two blocks runs.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
