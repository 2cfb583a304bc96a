/*
 * Handles a token refresh result for a failed training-list request by retrying it with the
 * refreshed token. On success it replaces the FirebaseToken singleton and rebuilds the request
 * with the new bearer token and the same filters. When the device is online and the backend
 * reports itself available, it enqueues the request with TrainingsRetryResponseCallback; otherwise
 * it reports a connection error. A failed refresh reports the error the lambda was built with, and
 * the rebuilt call is stored in callRef.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.util.Date
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class TrainingsTokenRefreshLambda(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<TrainingDto>>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseUniqueName: String,
    private val fromDate: Date?,
    private val toDate: Date?,
    private val page: Int?,
    private val limit: Int?,
    private val descendingOrder: Boolean
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken: String = result.getOrThrow()

            // Integer division truncates dates to whole seconds, e.g. a Date at 90_500 ms is sent
            // as 90.
            try {
                // The token refresh succeeded, so the stored Firebase token is replaced with the new one
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }

                // Retry the request; dates are sent as epoch seconds
                val trainingCall: Call<List<TrainingDto>> =
                    repository.trainingServiceDataSource.trainings(
                        BearerToken(newToken).toString(),
                        exerciseUniqueName,
                        fromDate?.let { it.time / 1000 },
                        toDate?.let { it.time / 1000 },
                        page,
                        limit,
                        descendingOrder
                    )
                // The retried call reports its outcome to the original callback
                if (!NetworkUtils().isNetworkAvailable()) {
                    // Offline, the retry call is built but never enqueued.
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // Check that the backend is currently available before enqueueing the retried request
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            // An unreachable backend gives a connection error and returns from the
                            // availability lambda without enqueueing.
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }
                        trainingCall.enqueue(TrainingsRetryResponseCallback(callback))
                    }
                }
                callRef.element = trainingCall
            } catch (exception: Throwable) {
                // Any throw in this block becomes a generic failure, recorded to Crashlytics after
                // the callback.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        // The exception is null on success, so this branch only runs after a failed refresh. It
        // logs, then passes the original error rather than the refresh's.
        result.exceptionOrNull().let {
            if (it != null) {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(error))
            }
        }
    }
}
