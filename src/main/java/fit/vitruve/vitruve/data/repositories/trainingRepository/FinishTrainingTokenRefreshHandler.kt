/*
 * Reacts to a token refresh for a finish-training request in the same order as
 * FinishTrainingTokenHandler. On success it registers the new token, builds a new call with it,
 * and checks network and backend availability before FinishTrainingAvailabilityHandler gets the
 * call, then records the call in callRef. On failure it logs and reports the stored error.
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

class FinishTrainingTokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked first.
            val newToken = result.getOrThrow()
            try {
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenProvider(
                        newToken = newToken
                    )
                )
                val call = repository.trainingServiceDataSource.finishTraining(
                    bearerToken = BearerToken(newToken).toString(),
                    trainingId = trainingId
                )

                // With no local network the callback fails right away and the backend check is
                // skipped.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        FinishTrainingAvailabilityHandler(
                            callback = callback,
                            call = call
                        )
                    )
                }
                // This is written last, after any callback above may already have run.
                callRef.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A refresh failure reports the error given at construction, not the refresh error itself.
        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
