/*
 * Handles the result of a token refresh made for a finish-training request. On success it
 * registers the new token as the injected FirebaseToken and builds a new finish call with it. If
 * the device has a connection, it asks AvailabilityRepository whether the backend is reachable and
 * passes the new call to FinishTrainingAvailabilityHandler. On refresh failure it reports the
 * error that first triggered the refresh. The rebuilt call is written into the shared callRef, and
 * every outcome shown here reaches the caller through callback.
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

internal class FinishTrainingRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {
    override fun invoke(refreshResult: Result<String>) {
        // On a refreshed token, store it and send the finish request again
        if (refreshResult.isSuccess) {
            val newToken = refreshResult.getOrThrow()
            try {
                // Swaps the registered FirebaseToken provider for one that returns the refreshed
                // token, before the new request is built.
                registerSingleton<FirebaseToken>(FirebaseTokenProvider(newToken))
                
                val newCall = repository.trainingServiceDataSource.finishTraining(
                    bearerToken = BearerToken(newToken).toString(),
                    trainingId = trainingId
                )
                
                // Without a connection the new call is built but never sent, and the caller gets
                // NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val failure = NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )
                    callback(Result.failure(failure))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        callback = FinishTrainingAvailabilityHandler(callback = callback, call = newCall)
                    )
                }
                
                // Set in both branches, so callRef points at the new call even when it was not
                // sent.
                callRef.element = newCall
            } catch (e: Throwable) {
                // Any exception from registering, building or checking is wrapped as a Failure for
                // the caller and then recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(cause = e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A Result is either success or failure, so exactly one of the two branches runs. The
        // caller gets the original error, not the refresh exception.
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
