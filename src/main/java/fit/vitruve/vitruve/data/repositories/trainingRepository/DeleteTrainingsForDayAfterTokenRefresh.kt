/*
 * Continues a trainings-for-day deletion after a token refresh answers. A successful refresh
 * registers the new token as the FirebaseToken singleton and rebuilds the delete request with that
 * token as bearer. It then checks the device network and backend availability in turn, and
 * DeleteTrainingsForDayAfterRefreshAvailabilityHandler sends the request only if both pass. The
 * built call is stored in the shared callRef. A failed refresh reports the error given to the
 * constructor, not the refresh failure.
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

class DeleteTrainingsForDayAfterTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingsToDelete: TrainingsToDeleteDto
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {

                // The refreshed token is registered before the request is built. getOrNull is
                // non-null here because this branch runs only for a successful result.
                registerSingleton<FirebaseToken> { FirebaseToken(result.getOrNull()!!) }
                val service = repository.trainingServiceDataSource

                val call = service.deleteTrainingsForDay(
                    BearerToken(result.getOrThrow()).toString(), trainingsToDelete
                )
                // With no network, it fails fast with NetworkUnavailable without consulting the
                // availability repository.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val e: NetworkServiceError =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(e))
                } else {
                    val availability = getInjected<AvailabilityRepository>()
                    availability.isAvailable(DeleteTrainingsForDayAfterRefreshAvailabilityHandler(callback, call))
                }

                callRef.element = call

            } catch (err: Throwable) {
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(err)
                    )
                )
                Firebase.crashlytics.recordException(err)
            }
        }
        // This cannot overlap the success branch, because a successful result carries no
        // exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
