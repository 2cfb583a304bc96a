/*
 * Handles the result of a token refresh for a trainings request. On success it registers a
 * provider for the new token, rebuilds the request with a bearer header, checks device
 * connectivity and hands the unsent call to TrainingsAvailabilityCheck. On failure it reports the
 * error that caused the refresh, and the rebuilt call is stored in the shared callRef holder.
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

internal class TrainingsTokenRefreshHandler(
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

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                // Dates are sent as whole seconds, with milliseconds divided by 1000 so 2,999 ms
                // becomes 2; null dates stay null.
                val call: Call<List<TrainingDto>> = repository.trainingServiceDataSource.trainings(
                    BearerToken(newToken).toString(),
                    exerciseUniqueName,
                    fromDate?.time?.div(1000),
                    toDate?.time?.div(1000),
                    page,
                    limit,
                    descendingOrder
                )

                // Offline, the call is built but never handed on, and the callback gets
                // NetworkUnavailable straight away.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val exception = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(exception))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The callback and the unsent call go to TrainingsAvailabilityCheck; this
                    // class does not enqueue the call itself.
                    availabilityRepository.isAvailable(
                        TrainingsAvailabilityCheck(
                            callback,
                            call
                        )
                    )
                }
                // Set after either branch, so callRef gets the rebuilt call even in the offline
                // case.
                callRef.element = call
            } catch (exception: Throwable) {
                // Failures while registering, building or checking become Failure and are recorded
                // to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        // The refresh failure itself is only logged; the callback receives the original error from
        // the constructor.
        result.onFailure {
            Log.e(TAG, "Could not refresh token")
            callback(Result.failure(error))
        }
    }

    private companion object {
        private const val TAG = "retrofit"
    }
}
