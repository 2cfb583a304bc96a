/*
 * Handles the result of a token refresh for a finish-training request. On success it registers the
 * new token as the FirebaseToken singleton, builds a fresh call with it and checks local network
 * and then backend availability before FinishTrainingEnqueueLambda sends it. The built call is
 * stored in the shared callRef. On refresh failure, or if setup throws, the callback receives an
 * error instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class FinishTrainingTokenLambda(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
): (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registering before building the call means later getInjected lookups of
                // FirebaseToken yield the refreshed token.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken = newToken))

                val call = repository.trainingServiceDataSource.finishTraining(
                    bearerToken = BearerToken(newToken).toString(),
                    trainingId = trainingId
                )

                // Local connectivity is checked first; only with a network is the backend
                // availability check made.
                val isNetworkAvailable: Boolean = NetworkUtils().isNetworkAvailable()

                if (!isNetworkAvailable) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected()
                    availabilityRepository.isAvailable(
                        FinishTrainingEnqueueLambda(
                            callback = callback,
                            call = call
                        )
                    )
                }

                // The call is stored even when the network check failed and it was never enqueued.
                callRef.element = call
            } catch (t: Throwable) {
                // Any exception while registering, building or dispatching is reported as a
                // Failure and recorded.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }

        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure itself is only logged; the callback gets the error passed in at
            // construction.
            callback(Result.failure(error))
        }
    }

}
