/*
 * Continues a training fetch after a token refresh. On success it registers a provider for the new
 * token, builds a fresh training call with it as bearer, and routes that call through the network
 * and backend-availability checks to TrainingResponseCallback via EnqueueOnAvailability. On a
 * failed refresh it passes on the error it was constructed with. callRef is shared with the
 * creator, so it ends up holding the replacement call.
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

class TrainingTokenRefreshHandler(
    private val callback: TrainingResultCallback,
    private val callRef: Ref.ObjectRef<Call<TrainingWithSetsDto>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
) : (Result<String>) -> Unit {


    override fun invoke(refreshResult: Result<String>) {

        // isSuccess and isFailure exclude each other, so exactly one of the two blocks runs.
        if (refreshResult.isSuccess) {

            val newToken = refreshResult.getOrThrow()

            try {
                val provider = TrainingTokenProvider(newToken)
                registerSingleton(FirebaseToken::class, provider)
                val newCall =
                    repository.trainingServiceDataSource.training(
                        BearerToken(newToken).toString(),
                        trainingId,
                    )
                // Without a network the call is built but never enqueued, and the failure is
                // NetworkUnavailable rather than the BackendServerUnreachable of
                // EnqueueOnAvailability.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // The request is only sent once the backend is reported reachable
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(EnqueueOnAvailability(callback, newCall))
                }
                // Stored on both network branches, so callRef holds the new call even when it was
                // never enqueued.
                callRef.element = newCall

            } catch (retryThrowable: Throwable) {
                // Any throwable from registration, call building or the checks ends as a Failure
                // and is also sent to Crashlytics.
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(
                            retryThrowable,
                        )
                    )
                )

                Firebase.crashlytics.recordException(retryThrowable)
            }

        }

        if (refreshResult.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            // The constructor's error is reported; the refresh failure's own exception is neither
            // logged nor passed on.
            callback(
                Result.failure(
                    error,
                )
            )
        }
    }
}
