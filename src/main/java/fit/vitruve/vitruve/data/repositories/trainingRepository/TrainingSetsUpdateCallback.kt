/*
 * Retries a training-sets update once a token refresh finishes. On a successful refresh it stores
 * the new token as the FirebaseToken singleton and builds a new update call with it. It then
 * reports a connection failure if the network is down, or hands the call to the availability
 * repository. On a failed refresh the callback gets the original error instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UpdateTrainingSetsDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.Result
import kotlin.jvm.internal.Ref

import retrofit2.Call

class TrainingSetsUpdateCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Ref.ObjectRef<Call<*>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
    private val updatedTrainingSetsData: UpdateTrainingSetsDto
) : (Result<String>) -> Unit {

    override fun invoke(refreshedTokenResult: Result<String>) {
        if (refreshedTokenResult.isSuccess) {
            val refreshedToken = refreshedTokenResult.getOrThrow()

            try {
                registerSingleton(FirebaseToken::class) { FirebaseToken(refreshedToken) }

                // Retry the request
                val updateCall = repository.trainingServiceDataSource.updateTrainingSets(
                    BearerToken(refreshedToken).toString(),
                    trainingId,
                    updatedTrainingSetsData
                )

                // The call is built before this check, so when the network is down it is still
                // stored in call below, though it is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected()
                    availabilityRepository.isAvailable(
                        RetryAvailabilityEnqueuer(
                            callback = callback,
                            call = updateCall
                        )
                    )
                }

                // Runs after either branch, so the shared reference points at the retried call
                // rather than the original one.
                call.element = updateCall
            } catch (exception: Throwable) {
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(
                            exception
                        )
                    )
                )
                Firebase.crashlytics.recordException(exception)
            }
        }

        // A failed Result always has a non-null exception, so exactly one of the two branches
        // runs. The original error is passed on, not the refresh exception.
        if (refreshedTokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
