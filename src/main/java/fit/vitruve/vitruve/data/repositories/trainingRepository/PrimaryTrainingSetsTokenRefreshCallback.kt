/*
 * Continues an upload after a token refresh: on success it retries the training-sets update with
 * the fresh token, and on failure it reports the error that started the refresh. The retry passes
 * through a network check, then AvailabilityRepository, then
 * PrimaryTrainingSetsAvailabilityCallback, which enqueues the new call. The shared Ref lets the
 * caller see the retry call that replaced the original one.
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

internal class PrimaryTrainingSetsTokenRefreshCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Ref.ObjectRef<Call<Unit?>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
    private val updatedTrainingSetsData: UpdateTrainingSetsDto,
) : (Result<String>) -> Unit {
    /**
     * Inside this method, the parameter token is the refresh result and shadows the constructor's
     * token string.
     */
    override fun invoke(token: Result<String>) {
        if (token.isSuccess) {
            try {
                val freshToken = token.getOrThrow()
                registerSingleton(FirebaseToken::class, PrimaryTrainingSetsTokenProvider(freshToken))

                val retryCall = repository.trainingServiceDataSource.updateTrainingSets(
                    BearerToken(freshToken).toString(), trainingId, updatedTrainingSetsData
                ) as Call<Unit?>

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        PrimaryTrainingSetsAvailabilityCallback(
                            callback,
                            retryCall
                        )
                    )
                }
                // This is stored even when the network check failed, so the Ref holds retryCall
                // whether or not it was enqueued.
                call.element = retryCall
            } catch (error: Throwable) {
                // An exception while building or dispatching the retry is passed on as Failure and
                // then recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        token.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the original error given at construction, not the refresh
            // failure itself.
            callback(Result.failure(error))
        }
    }
}
