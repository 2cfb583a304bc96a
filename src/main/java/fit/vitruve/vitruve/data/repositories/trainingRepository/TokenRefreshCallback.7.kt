/*
 * Finishes an update of training sets after a token refresh. On success, it registers the new
 * token and builds the update call with it. It then checks device network availability, and after
 * that backend availability through AvailabilityCallback, which runs the call and reports. The
 * built call is stored in callRef, a reference shared with the caller. If the refresh fails, the
 * caller gets the original error rather than the refresh failure.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call

class TokenRefreshCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
    private val updatedTrainingSetsData: UpdateTrainingSetsDto,
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newTokenString ->
            try {
                // Store the new token
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(newTokenString))

                val call: Call<Unit> = repository.trainingServiceDataSource.updateTrainingSets(
                    BearerToken(newTokenString).toString(),
                    trainingId,
                    updatedTrainingSetsData,
                )
                // With no device network, the call is created and stored but never enqueued. The
                // caller gets NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        AvailabilityCallback(
                            callback = callback,
                            call = call,
                        )
                    )
                }
                // This assignment runs in both branches, after the availability check has been
                // started.
                callRef.element = call
            } catch (e: Throwable) {
                // Exceptions from registering, building the call or checking availability are
                // reported as Failure and also recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
            .onFailure {
                Log.e("retrofit", "Could not refresh token")
                // The error passed in at construction is reported, not the refresh failure itself.
                callback(Result.failure(error))
            }
    }
}
