/*
 * Handles the result of a token refresh for a delete-trainings request. On success it registers
 * the new token, builds a new request with it, checks the local network and then the backend, and
 * stores the new call in the shared reference. On failure it hands the caller the error that
 * triggered the refresh.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingsToDeleteDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class DeleteTrainingsTokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingsToDelete: TrainingsToDeleteDto,
    ) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            result.getOrThrow().let { newToken ->
                try {
                    registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                    // The new request reuses the same trainingsToDelete payload and differs only
                    // in the token it sends.
                    val retryCall =  repository.trainingServiceDataSource.deleteTrainingsForDay(
                        BearerToken(newToken).toString(),
                        trainingsToDelete
                    )

                    // With no local network the backend ping is skipped and NetworkUnavailable is
                    // reported at once. The call is still stored below but is not enqueued on this
                    // path.
                    if (!NetworkUtils().isNetworkAvailable()) {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    } else {
                        // Ping the backend server before sending the request.
                        val availabilityRepo = getInjected(AvailabilityRepository::class)
                        // The availability handler enqueues retryCall when the server answers, or
                        // reports BackendServerUnreachable, so the result reaches the callback
                        // later.
                        availabilityRepo.isAvailable(DeleteTrainingsAvailabilityHandler(callback, retryCall))
                    }

                    // Store the retried call in the shared reference.
                    callRef.element = retryCall
                } catch (throwable: Throwable) {
                    // Any exception while building or dispatching the new request is reported as a
                    // Failure and also recorded in Crashlytics.
                    callback(Result.failure(NetworkServiceError.Failure(throwable)))
                    Firebase.crashlytics.recordException(throwable)
                }
            }
        }

        // In case the token refresh fails, the original exception is returned, and not the one obtained
        // when trying to retrieve the new token.
        if (result.exceptionOrNull() != null) {
            // The refresh exception itself is neither passed on nor logged; only this fixed
            // message is written.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
