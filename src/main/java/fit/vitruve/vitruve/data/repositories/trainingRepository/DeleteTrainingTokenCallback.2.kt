/*
 * Continues a training deletion after a token refresh. On success it registers the new token as
 * the FirebaseToken singleton and builds a fresh delete call with it. That call is then sent
 * through the network and backend availability checks, and it is stored in callRef so whoever
 * holds the reference sees the current call. On failure it logs and passes the original error to
 * the callback.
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

// Stores the refreshed token and retries the deletion, or reports the original error if the refresh failed.
internal class DeleteTrainingTokenCallback constructor(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
): (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // Safe to unwrap because isSuccess was checked and the value type is non-null String.
            val newToken = result.getOrNull()!!
            try {
                // The token is registered before the call is built, so later lookups of
                // FirebaseToken return the refreshed value.
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenProvider(newToken)
                )
                val call = repository.trainingServiceDataSource.deleteTraining(
                    BearerToken(
                        newToken
                    ).toString(), trainingId
                )
                // Without a network the backend check is skipped entirely. The call is still
                // created and stored below, but it is never enqueued.
                if (NetworkUtils().isNetworkAvailable()) {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        DeleteTrainingAvailabilityHandler(callback, call)
                    )
                } else {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }
                // This runs in both branches after dispatch. If anything above throws, callRef
                // keeps its previous call.
                callRef.element = call
            } catch (exception: Throwable) {
                // Any exception while registering, building or dispatching is reported as a
                // generic Failure and recorded.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        // A successful Result carries no exception, so this block runs only for a failed refresh.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller gets the error that triggered the refresh; the refresh exception itself
            // is only logged as a fixed message.
            callback(Result.failure(error))
        }
    }
}
