/*
 * Resumes a training-sets update once a token refresh completes. A new token is passed to
 * registerSingleton as a FirebaseToken provider and used to build a new bearer-authenticated
 * update call. That call goes to UpdateTrainingSetsAvailabilityCheck only when the device is
 * online; offline, callback gets NetworkUnavailable. A failed refresh forwards the error that
 * caused the refresh.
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

/**
 * error is the failure that triggered the refresh, and callback receives it as-is if the refresh
 * does not succeed.
 */
class UpdateTrainingSetsTokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
    private val updatedTrainingSetsData: UpdateTrainingSetsDto,
) : (Result<String>) -> Unit {
    override fun invoke(res: Result<String>) {
        if (res.isSuccess) {
            try {
                val newToken = res.getOrThrow()
                // The provider is passed before the call is built, so this step has run even if
                // building the call throws.
                registerSingleton(FirebaseToken::class, UpdateTrainingSetsNewTokenProvider(newToken))
                val updateCall = repository.trainingServiceDataSource.updateTrainingSets(
                    BearerToken(newToken).toString(), trainingId, updatedTrainingSetsData
                )

                // The network check follows call creation; when it is false, updateCall is built
                // but never enqueued.
                val isOnline = NetworkUtils().isNetworkAvailable()

                if (isOnline) {
                    // Then check if the main instance is reachable
                    getInjected(AvailabilityRepository::class).isAvailable(
                        UpdateTrainingSetsAvailabilityCheck(
                            callback,
                            updateCall
                        )
                    )
                } else {
                    // Simply return a standard network issue error.
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
                // Assigned whether or not the call was sent, so callRef always ends up holding
                // updateCall.
                callRef.element = updateCall
            } catch (e: Throwable) {
                // Exceptions from anywhere in the try block are reported as Failure and recorded
                // in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // Runs only when res is a failure, which excludes the success branch above.
        res.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
