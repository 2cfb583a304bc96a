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

/**
 * A [CreateTrainingTokenHandler] is a class that handles the result of a Firebase token refresh for a [DefaultTrainingRepository]
 * and the subsequent creation of a new training.
 *
 * @param callback A callback function that will be invoked with the result of the training creation
 * @param callRef A reference that receives the new [Call] object used to make the network request
 * @param error The error that requested the token refresh, propagated if the refresh fails
 * @param repository The [DefaultTrainingRepository] whose data source is used to create the training again
 * @param token The token the failed request was sent with
 * @param training The [NewTrainingDto] object that will be sent to the server to create the training
 */

internal class CreateTrainingTokenHandler(
        private val callback: (Result<CreatedTrainingDto>) -> Unit,
        private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>>,
        private val error: Throwable,
        private val repository: DefaultTrainingRepository,
        private val token: String,
        private val training: NewTrainingDto,
    ) : (Result<String>) -> Unit {
    /**
     * Receives the outcome of the token refresh. Success and failure are exclusive, so only one of
     * the two blocks below runs.
     */
    override fun invoke(refreshed: Result<String>) {
        if (refreshed.isSuccess) {
            try {
                val newToken = refreshed.getOrThrow()
                // From here on, any class injecting FirebaseToken gets the refreshed value.
                registerSingleton(
                    FirebaseToken::class,
                    RefreshedTokenSupplier(newToken)
                )

                /*
                 * Run the request again now that the token has been refreshed
                 */
                val newCall = repository.trainingServiceDataSource.createTraining(
                    BearerToken(newToken).toString(),
                    training
                )
                // Without a network the availability check is skipped and NetworkUnavailable is
                // reported.
                if (NetworkUtils().isNetworkAvailable()) {
                    // The availability result decides whether newCall is enqueued.
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(AvailabilityCheckHandler(callback, newCall))
                } else
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                // The reference is updated even when the new call was not enqueued, so its holder
                // always sees the latest call.
                callRef.element = newCall
            } catch (throwable: Throwable) {
                // Any exception while rebuilding or dispatching the request is reported as Failure
                // and recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }

        /*
         *  If the token could not be refreshed, propagate the error that requested the token refresh, we cannot handle it.
         */
        refreshed.exceptionOrNull()?.let {
            // The error that triggered the refresh is passed on, not the refresh exception.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
