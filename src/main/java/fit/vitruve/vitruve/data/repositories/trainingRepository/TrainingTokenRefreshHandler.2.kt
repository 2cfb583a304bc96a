/*
 * Retries the training request with a new token once a Firebase token refresh has finished. On
 * success the token is registered as a FirebaseToken through FirebaseTokenProvider, and a new call
 * is built from repository.trainingServiceDataSource. The network and backend checks then decide
 * whether BackendAvailabilityHandler enqueues the call. callRef is shared with the caller so that
 * it can reach the rebuilt call.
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

/**
 * Callback invoked when Firebase token refresh completes during a training fetch.
 *
 * On success, registers the new token as a [FirebaseToken] singleton, rebuilds the
 * Retrofit call, and initiates an availability check + enqueue. On failure, logs the
 * error and forwards the original throwable to the callback.
 */
internal class TrainingTokenRefreshHandler(
    private val repository: DefaultTrainingRepository,
    private val trainingId: String,
    private val token: String,
    private val error: Throwable,
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<TrainingWithSetsDto>?>,
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Replaces the FirebaseToken singleton so that later DI lookups see the refreshed
                // value.
                registerSingleton<FirebaseToken>(
                    FirebaseTokenProvider(newToken),
                )
                val newCall = repository.trainingServiceDataSource.training(
                    token = BearerToken(newToken).toString(),
                    trainingId = trainingId,
                )
                // With no network, the rebuilt call is never enqueued and the caller receives
                // NetworkUnavailable at once.
                if (NetworkUtils().isNetworkAvailable()) {
                    val availability = getInjected<AvailabilityRepository>()
                    // BackendAvailabilityHandler either enqueues newCall with
                    // TrainingResponseCallback or fails with BackendServerUnreachable.
                    availability.isAvailable(BackendAvailabilityHandler(newCall, callback))
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
                // This is set after the request is dispatched, and only when no step above threw.
                callRef.element = newCall
            } catch (error: Throwable) {
                // Exceptions from registration, call building or the checks become one Failure
                // result and are also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Passes on the original error given to this handler, not the refresh failure.
            callback(Result.failure(error))
        }
    }
}
