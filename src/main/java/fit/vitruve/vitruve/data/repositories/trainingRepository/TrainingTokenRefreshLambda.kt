/*
 * Handles the result of a token refresh after a training-creation request failed with error. On
 * success it registers the new token as the injected FirebaseToken supplier and builds a fresh
 * createTraining call with it. It then checks device network and backend availability and lets
 * TrainingTokenCheckLambda enqueue the call. The new call is also stored in callRef so its holder
 * sees the latest call. On failure it reports the original error, not the refresh failure.
 */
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

import kotlin.jvm.internal.Ref

import retrofit2.Call

class TrainingTokenRefreshLambda(
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val training: NewTrainingDto
): (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {
                // Registered before the new call is built, so later lookups of FirebaseToken
                // return the refreshed value.
                registerSingleton(
                    FirebaseToken::class,
                    FirebaseTokenSupplier(newToken)
                )

                val callWithNewToken = repository.trainingServiceDataSource.createTraining(
                    BearerToken(newToken).toString(),
                    training
                )
                val networkUtils = NetworkUtils()
                // Without a device network the request fails at once, without asking the backend
                // whether it is reachable.
                if (!networkUtils.isNetworkAvailable()) {
                    callback.invoke(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable)))
                } else {
                    val backendAvailabilityRepo: AvailabilityRepository =
                        getInjected(AvailabilityRepository::class)
                    backendAvailabilityRepo.isAvailable(
                        TrainingTokenCheckLambda(callback, callWithNewToken)
                    )
                }

                callRef.element = callWithNewToken
            } catch (deletionError: Throwable) {
                // Any exception from registration, call creation or the availability lookup is
                // passed to the callback and also recorded to Crashlytics.
                callback.invoke(Result.failure(NetworkServiceError.Failure(deletionError)))
                Firebase.crashlytics.recordException(deletionError)
            }
        }

        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure itself is dropped; callers receive the error that triggered the
            // refresh.
            callback.invoke(Result.failure(error))
        }
    }
}
