/*
 * Handles the result of a token refresh for a failed training-list request. On success it stores
 * the new token as the FirebaseToken singleton and rebuilds the same request with the new bearer
 * token. It then checks device network and backend availability before enqueueing the request
 * through TrainingsRetryAvailabilityLambda. On refresh failure it reports the error it was built
 * with, and the rebuilt call is published through callRef.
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

/**
 * error is the failure of the first attempt, reported unchanged when the refresh itself fails.
 */
internal class TrainingsRetryTokenRefreshLambda(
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
            // getOrThrow cannot throw here because the result was already checked to be a success.
            val newToken: String = result.getOrThrow()

            try {
                // The token refresh succeeded, so the stored Firebase token is replaced with the new one
                registerSingleton(FirebaseToken::class, TrainingsRetryFirebaseTokenLambda(newToken))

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
                    // With no device network the retry is not attempted and NetworkUnavailable is
                    // reported, yet the built call is still stored in callRef below.
                    callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable)))
                } else {
                    // Check that the backend is currently available before enqueueing the retried request
                    getInjected(AvailabilityRepository::class).isAvailable(
                        TrainingsRetryAvailabilityLambda(callback, trainingCall)
                    )
                }
                // Reached on every path that does not throw, so whoever holds the same reference
                // can reach the rebuilt call.
                callRef.element = trainingCall
            } catch (exception: Throwable) {
                // Any throw while registering the token, building the call or looking up
                // availability is reported as a generic failure and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        // Only a failed refresh reaches this branch. The refresh's own exception is logged
        // generically, and the original error is passed to the callback instead.
        result.exceptionOrNull().let {
            if (it != null) {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure((error)))
            }
        }
    }
}
