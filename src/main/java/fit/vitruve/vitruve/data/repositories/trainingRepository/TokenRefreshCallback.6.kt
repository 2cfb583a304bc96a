/*
 * Handles the result of a token refresh for one training request. On success it registers the new
 * token as the FirebaseToken singleton and builds a fresh training call with it. It then runs that
 * call through the network check and the availability check, and TrainingAvailabilityCallback
 * enqueues it. callRef is then pointed at the new call. If the refresh fails, the caller receives
 * the original error that started the refresh.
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

class TokenRefreshCallback(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<TrainingWithSetsDto>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {

        // isSuccess and onFailure exclude each other, so only one of the two branches below runs
        // per invocation.
        if(result.isSuccess) {
            val newToken = result.getOrThrow()

            try {
                // Register the firebase token
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))

                // Replay the request
                val newCall = repository
                    .trainingServiceDataSource
                    .training(BearerToken(newToken).toString(), trainingId)

                val checkNetwork = NetworkUtils()
                // With no network the replayed call is never enqueued and the caller gets
                // NetworkUnavailable straight away.
                if (!checkNetwork.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    // The call is enqueued only when the backend reports available; otherwise the
                    // caller gets BackendServerUnreachable.
                    availabilityRepository.isAvailable(TrainingAvailabilityCallback(callback, newCall))
                }

                // This is set after the checks whatever their outcome, so callRef holds the
                // replayed call even when it was never enqueued.
                callRef.element = newCall
            } catch (error: Throwable) {
                // An exception from registering the token, building the call or the checks is
                // reported as Failure. The catch variable here shadows the error field.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The error that prompted the refresh is passed on, not the refresh failure, so the
            // caller sees why the original request failed.
            callback(Result.failure(error))
        }
    }
}
