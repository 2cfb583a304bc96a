/*
 * Reacts to a token refresh during a retried finish-training request. A successful refresh
 * registers the token through RetryFirebaseTokenProvider and builds a new finish call with it. The
 * new call is sent only after a local network check and a backend availability check through
 * RetryAvailabilityHandler. A failed refresh returns the original error passed in. Every branch
 * reports to the same callback, and the new call replaces the one held in callRef.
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

internal class FinishTrainingRetryHandler(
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
                // From here on, the injected FirebaseToken carries the refreshed value.
                registerSingleton<FirebaseToken>(RetryFirebaseTokenProvider(newToken))
                
                val newCall = repository.trainingServiceDataSource.finishTraining(
                    bearerToken = BearerToken(newToken).toString(),
                    trainingId = trainingId
                )
                
                // The local network check runs first, so a device without connectivity never
                // triggers the backend availability check.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val failure = NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )
                    callback(Result.failure(failure))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        callback = RetryAvailabilityHandler(callback = callback, call = newCall)
                    )
                }

                // Updated even after a NetworkUnavailable failure, because this line runs
                // whichever branch was taken.
                callRef.element = newCall
            } catch (e: Throwable) {
                // Errors thrown while retrying become NetworkServiceError.Failure, and the
                // exception is also sent to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(cause = e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // Runs only when isSuccess was false. The refresh exception is only logged, and the caller
        // sees the error given to the constructor.
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
