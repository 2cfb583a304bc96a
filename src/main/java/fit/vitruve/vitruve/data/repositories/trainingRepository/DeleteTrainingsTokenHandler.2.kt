/*
 * Continues a delete-trainings request once a token refresh finishes. On a refreshed token, it
 * registers a provider for that token and builds the delete call with it as bearer. It then checks
 * the device network and then backend availability, whose handler either enqueues the call or
 * reports the server unreachable. The built call is stored in callRef for the caller. If the
 * refresh failed, the error given at construction is reported instead of the refresh failure.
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

class DeleteTrainingsTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingsToDelete: TrainingsToDeleteDto,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {

        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                val call = repository.trainingServiceDataSource
                    .deleteTrainingsForDay(BearerToken(newToken).toString(), trainingsToDelete)
                if (!NetworkUtils().isNetworkAvailable()) {
                    val networkError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(networkError))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(DeleteTrainingsAvailabilityHandler(callback, call))
                }
                // Stored even when the network is unavailable, because the call has already been
                // built by then.
                callRef.element = call
            } catch (e: Throwable) {
                // An exception from registering, building the call or the availability check
                // becomes a generic failure and is recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // This is non-null only for a failed result, so exactly one of the two branches runs.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
