/*
 * Handles the result of a token refresh during a training fetch by registering the new token,
 * rebuilding the training request and sending it through the same network and backend checks as
 * the first attempt. On success the new token is wrapped in BackendCheckedTrainingTokenProvider
 * for the DI container, and the request is built from repository.trainingServiceDataSource.
 * BackendAvailabilityHandler then either enqueues the request or reports the backend unreachable.
 * callRef is shared with the caller and receives the rebuilt call.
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
 * Same flow as TrainingTokenRefreshHandler, except that the token is registered through
 * BackendCheckedTrainingTokenProvider.
 */
internal class BackendCheckedTrainingTokenRefresh(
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
                // Replaces the FirebaseToken singleton so that later lookups return the refreshed
                // value.
                registerSingleton<FirebaseToken>(
                    BackendCheckedTrainingTokenProvider(newToken),
                )
                val newCall = repository.trainingServiceDataSource.training(
                    bearerToken = BearerToken(newToken).toString(),
                    trainingId = trainingId,
                )
                // Without a network the call is built but never enqueued, and the caller gets
                // NetworkUnavailable.
                if (NetworkUtils().isNetworkAvailable()) {
                    val availability = getInjected<AvailabilityRepository>()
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
                // Runs after either branch above, but is skipped if any earlier step throws.
                callRef.element = newCall
            } catch (error: Throwable) {
                // Any exception from registering, building or checking becomes a single Failure
                // result.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Forwards the original error passed to this handler, not the refresh failure.
            callback(Result.failure(error))
        }
    }
}
