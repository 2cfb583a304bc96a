/*
 * Continues a training fetch after a token refresh, following the same steps as
 * InlineTrainingTokenRefreshHandler but handing off the backend check and the enqueue. On a
 * refreshed token it registers a FirebaseTokenProvider, builds the retry call, checks device
 * connectivity, and passes the call and callback on. A failed refresh reports the stored error
 * instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class TrainingRefreshContinuation(
    val callback: (Result<TrainingWithSetsDto>) -> Unit,
    val call: Ref.ObjectRef<Call<TrainingWithSetsDto>?>,
    val error: Throwable,
    val repository: DefaultTrainingRepository,
    val token: String,
    val trainingId: String
) : (Result<String>) -> Unit {
    override fun invoke(refreshResult: Result<String>) {
        if (refreshResult.isSuccess) {
            val newToken = refreshResult.getOrThrow()
            try {
                // The token is registered through a provider object, and before the call is built,
                // so injected lookups return the refreshed token.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                val nextCall = repository.trainingServiceDataSource.training(
                    bearerToken = BearerToken(newToken).toString(),
                    trainingId = trainingId
                )
                if (NetworkUtils().isNetworkAvailable()) {
                    val checker =
                        getInjected(AvailabilityRepository::class)
                    // TrainingContinuationAvailabilityHandler gets the retry call and the callback,
                    // and runs once the backend availability check answers.
                    checker.isAvailable(TrainingContinuationAvailabilityHandler(callback, nextCall))
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
                // This is set even when the device is offline and the call was never handed on, so
                // the shared Ref names this retry call.
                call.element = nextCall
            } catch (t: Throwable) {
                // Failures while registering, building or starting the check are reported as
                // Failure and recorded.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // Logs, then returns the constructor's error rather than the refresh exception.
        refreshResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
