/*
 * Handles the result of a token refresh by registering the new token, rebuilding the training-sets
 * update request with it and passing the call to an AvailabilityEnqueuer once the device reports
 * network. Failures reach the caller's callback as Result failures in three cases: no network, any
 * throw while preparing the request, or a failed refresh. When the refresh fails, the original
 * error is passed on instead of the refresh exception. callRef is set to the rebuilt call, so
 * anyone sharing that holder sees the retried request.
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

class TokenRefreshedUpdateCallback(private val callback: (Result<Any?>) -> Unit, private val callRef: Ref.ObjectRef<Call<Unit>>, private val error: Throwable, private val repository: DefaultTrainingRepository, private val token: String, private val trainingId: String, private val updatedTrainingSetsData: UpdateTrainingSetsDto) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registration happens before the request is built. If registration or any later
                // step throws, the callback gets a Failure and the exception is recorded in
                // Crashlytics.
                registerSingleton<FirebaseToken>(FirebaseTokenFactory(newToken))
                val call =
                    repository.trainingServiceDataSource.updateTrainingSets(BearerToken(newToken).toString(), trainingId, updatedTrainingSetsData)

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // AvailabilityEnqueuer is the listener for the availability answer and is given
                    // both the call and the callback.
                    getInjected(AvailabilityRepository::class).isAvailable(
                        AvailabilityEnqueuer(
                            callback, call)
                    )
                }

                // This line is reached from both branches, so callRef holds the new call even when
                // the lack of network meant it was never passed on.
                callRef.element = call
            } catch (e: Throwable) {
                callback.invoke(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // Exactly one of the two checks matches a given Result. A failed refresh is logged and
        // reports the stored original error.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
