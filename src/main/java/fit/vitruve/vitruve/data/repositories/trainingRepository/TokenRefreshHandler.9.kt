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
 * Handles the result of a Firebase token refresh and the retrieval of a training.
 *
 * @param repository the repository to use for retrieving the training
 * @param token the token the failed request was sent with
 * @param trainingId the id of the training to retrieve
 * @param callback the callback to execute when the training or error is retrieved
 * @param error the error to pass to the callback if the token cannot be refreshed
 * @param callRef the reference to the retrofit call to retry
 */
class TokenRefreshHandler(
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val error: Throwable,
    private val callRef: Ref.ObjectRef<Call<TrainingWithSetsDto>>,
) : (Result<String>) -> Unit {
    /**
     * Receives the result of a token refresh; on success the training request is retried.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // isSuccess was checked above, so this returns the token instead of throwing.
            val newToken = result.getOrThrow()
            try {
                // Registers a supplier of the refreshed token under FirebaseToken for later
                // injections.
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenSupplier(newToken)
                )
                // A new Call is built for the retry.
                val retry = repository.trainingServiceDataSource.training(
                    BearerToken(newToken).toString(), trainingId
                )
                // With no network, the retry fails immediately without contacting the backend.
                if(!NetworkUtils().isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback.invoke(Result.failure(error))
                } else {
                    // The retry is enqueued only if the availability check reports the backend as
                    // reachable.
                    getInjected(AvailabilityRepository::class).isAvailable(
                        AvailabilityCheckHandler(
                            callback,
                            retry
                        )
                    )
                }
                // Stores the retry call so whoever holds callRef can reach the request now in
                // flight.
                callRef.element = retry
            } catch (t: Throwable) {
                // Any exception from registration or building the retry is reported once to the
                // callback and recorded.
                callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // Only a failed refresh gets here; it passes the original error, not the refresh
        // exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            return callback.invoke(Result.failure(error))
        }
    }
}
