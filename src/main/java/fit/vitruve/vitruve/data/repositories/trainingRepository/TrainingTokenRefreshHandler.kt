package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.Result
import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Handler for the result of a token refresh
 *
 * @property callback The callback to be invoked
 * @property callRef The reference to the call
 * @property error The error reported if the refresh failed
 * @property repository The repository to be used
 * @property token The bearer token used for the failed call
 * @property training The training to be created
 *
 * @constructor Create [TrainingTokenRefreshHandler]
 */
class TrainingTokenRefreshHandler(
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val training: NewTrainingDto,
) : (Result<String>) -> Unit {
    /**
     * Result is either success or failure, so exactly one of the two blocks below runs for each
     * refresh.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {
                // Replaces the registered token supplier, so anything that resolves FirebaseToken
                // afterwards gets the refreshed value.
                registerSingleton(
                    FirebaseToken::class,
                    FirebaseTokenSupplier(newToken),
                )
                // A fresh Call is built because a Retrofit Call can be executed only once, and the
                // earlier one has already run.
                val copy =
                    repository.trainingServiceDataSource.createTraining(
                        BearerToken(newToken).toString(),
                        training,
                    )

                // The local network is checked first, so when the device is offline the backend
                // availability request is never made.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable,
                            ),
                        ),
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        TrainingAvailabilityHandler(callback, copy),
                    )
                }

                // Stored after the enqueue path starts, so holders of callRef reach the
                // replacement call rather than the one that failed.
                callRef.element = copy
            } catch (e: Throwable) {
                // Any throw from registration, call creation or the availability check is reported
                // as a generic Failure and also recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller gets the original error that triggered the refresh, not the refresh
            // failure.
            callback(Result.failure(error))
        }
    }
}
