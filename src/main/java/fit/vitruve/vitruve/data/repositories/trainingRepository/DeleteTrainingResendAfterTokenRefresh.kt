/*
 * Handles the outcome of a token refresh for a training deletion and retries the delete with the
 * new token. On success it registers a FirebaseToken provider holding the new token and builds a
 * fresh delete call with a bearer header. If the device has a network, it hands that call to the
 * availability repository with a DeleteTrainingReachabilityHandler, whose handler enqueues it or
 * reports the backend unreachable. The retry call is then stored in the shared reference. If the
 * refresh fails, the original error is passed to the callback.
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

internal class DeleteTrainingResendAfterTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {

    override fun invoke(newTokenResult: Result<String>) {
        newTokenResult.onSuccess { newToken ->
            runCatching {
                // The refreshed token is registered as the FirebaseToken singleton before the
                // retry call is built.
                registerSingleton(FirebaseToken::class, DeleteTrainingResendTokenProvider(newToken))
                val retryCall = repository.trainingServiceDataSource.deleteTraining(
                    BearerToken(newToken).toString(),
                    trainingId
                )
                if (NetworkUtils().isNetworkAvailable()) {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        DeleteTrainingReachabilityHandler(
                            callback = callback,
                            call = retryCall
                        )
                    )
                }
                else {
                    callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable)))
                }
                callRef.element = retryCall
            }.onFailure {
                // Any exception while registering, building or dispatching the retry becomes a
                // NetworkServiceError.Failure for the callback and is also recorded in
                // Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(it)))
                Firebase.crashlytics.recordException(it)
            }
        }
        newTokenResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the error that triggered the refresh, not the refresh failure
            // itself; exactly one of onSuccess and onFailure runs per result.
            callback(Result.failure(error))
        }
    }
}
