/*
 * Continues a training fetch after a token refresh attempt. On a new token it registers a token
 * provider built from that token and builds the training request with it as a bearer token. It
 * then dispatches the request through a device network check and then the backend availability
 * check. On a failed refresh it reports the error that originally triggered the refresh.
 */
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

class ResumedTrainingTokenRefreshHandler(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<TrainingWithSetsDto>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        when (result.isSuccess) {
            // Any exception while registering, building or dispatching is caught below, recorded
            // in Crashlytics and delivered as a Failure.
            true -> try {
                registerSingleton<FirebaseToken>(ResumedTrainingTokenProvider(result.getOrThrow()))
                val trainingCall =
                    repository.trainingServiceDataSource.training(BearerToken(result.getOrThrow()).toString(), trainingId)
                when (NetworkUtils().isNetworkAvailable()) {
                    false -> callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )

                    else -> getInjected<AvailabilityRepository>().isAvailable(
                        ResumedTrainingAvailabilityHandler(callback, trainingCall)
                    )
                }
                // The holder is shared, so writing the new request here lets anyone holding the
                // same ref see the replacement call; if an exception is thrown above, this step is
                // skipped and the old call stays.
                call.element = trainingCall
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
            else -> {}
        }
        when(result.exceptionOrNull()){
            null -> {}
            else -> {
                Log.e("retrofit", "Could not refresh token")
                // Reports the failure that led to the refresh, not the exception from the refresh
                // itself.
                callback(Result.failure(error))
            }
        }
    }
}
