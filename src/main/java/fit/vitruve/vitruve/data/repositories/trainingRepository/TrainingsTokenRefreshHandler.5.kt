/*
 * Reacts to a token refresh for the trainings request. On success it registers the new token as
 * the injected FirebaseToken and rebuilds the same request with a bearer header from it. When the
 * device is online, it passes the rebuilt call to the availability check for sending. On refresh
 * failure the callback gets the error that caused the refresh, and an exception while rebuilding
 * or dispatching reaches the callback as Failure.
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
 * Repeats the trainings request once the Firebase token has been refreshed,
 * or reports the original error when the refresh failed.
 */
class TrainingsTokenRefreshHandler(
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
    private val descendingOrder: Boolean,
) : (Result<String>) -> Unit {
    override fun invoke(tokenRefreshResult: Result<String>) {
        if (tokenRefreshResult.isSuccess) {
            val newToken = tokenRefreshResult.getOrThrow()
            try {
                // Registration happens first, so later FirebaseToken lookups see the refreshed
                // value even if the request below fails.
                registerSingleton(FirebaseToken::class, RefreshedFirebaseTokenProvider(newToken))
                // Dates are sent as Unix timestamps in seconds
                val call = this.repository.trainingServiceDataSource.trainings(
                    BearerToken(newToken).toString(),
                    this.exerciseUniqueName,
                    this.fromDate?.let { it.time / 1000 },
                    this.toDate?.let { it.time / 1000 },
                    this.page,
                    this.limit,
                    this.descendingOrder,
                )
                // When offline, the callback gets NetworkUnavailable at once and the rebuilt call
                // is never enqueued, although it is still stored in callRef.
                if (NetworkUtils().isNetworkAvailable())
                    getInjected(AvailabilityRepository::class).isAvailable(
                        RefreshedTrainingsAvailabilityHandler(this.callback, call)
                    )
                else
                    this.callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                // This runs after dispatch has started and points the shared reference at the
                // retried call instead of the original one.
                this.callRef.element = call
            } catch (error: Throwable) {
                this.callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        // Only one of isSuccess and isFailure holds, so only one of the two branches runs.
        if (tokenRefreshResult.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            this.callback(Result.failure(this.error))
        }
    }
}
