/*
 * Resumes a training-sets update once a token refresh completes. A new token is registered as the
 * FirebaseToken singleton and used in the header of a rebuilt update call. With a network, that
 * call goes through the availability check, where AvailabilityCheckHandler enqueues it or fails
 * with BackendServerUnreachable. A failed refresh reports the error that caused the refresh.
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

class TokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String?,
    private val trainingId: String,
    private val updatedTrainingSetsData: UpdateTrainingSetsDto
) : (Result<String>) -> Unit {
    override fun invoke(refreshedToken: Result<String>) {
        val callback = callback
        val callRef = callRef
        // fold is inline, so each return inside its lambdas leaves invoke directly once that
        // branch has run.
        refreshedToken.fold(onSuccess = { newToken ->
            try {
                registerSingleton(
                    FirebaseToken::class, NewFirebaseTokenProvider(newToken = newToken)
                )

                // The Authorization value uses newToken, the token registered above.
                val retryCall = repository.trainingServiceDataSource.updateTrainingSets(
                    token = BearerToken(newToken).toString(),
                    trainingId = trainingId,
                    updatedTrainingSetsData = updatedTrainingSetsData
                )

                // With no network the callback fails with NetworkUnavailable at once; the retry is
                // created but never enqueued.
                val networkUtils = NetworkUtils()
                when (networkUtils.isNetworkAvailable()) {
                    false -> callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                connectionFailure = ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                    else -> {
                        // The check result goes to AvailabilityCheckHandler, which handles the
                        // rest of the request and the final callback.
                        val availabilityRepository = getInjected(AvailabilityRepository::class)
                        availabilityRepository.isAvailable(
                            AvailabilityCheckHandler(callback, retryCall)
                        )
                    }
                }
                // This is reached after either branch of the when, so when the try completes, the
                // ref holds the retry built from newToken.
                callRef.element = retryCall
            } catch (rethrown: Throwable) {
                // A throw anywhere in the try reaches the callback as NetworkServiceError.Failure
                // and is recorded to Crashlytics. callRef then keeps its previous call, because
                // the assignment is the last step of the try.
                callback(Result.failure(NetworkServiceError.Failure(throwable = rethrown)))
                Firebase.crashlytics.recordException(rethrown)
            }
            return
        }, onFailure = {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
            return
        })
    }
}
