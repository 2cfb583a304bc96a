/*
 * Handles the result of a token refresh that follows an earlier failed request. On success it
 * registers the new token as the FirebaseToken singleton and builds a fresh updateTrainingSets
 * call with a bearer header. If the device network is up, it asks the availability repository and
 * hands the call to UpdateTrainingSetsRetryAvailabilityCallback, which reports the outcome. The
 * new call is stored in the shared call reference so its holder can reach it. On refresh failure
 * the original error is passed to the callback instead.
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

internal class UpdateTrainingSetsTokenCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
    private val updatedTrainingSetsData: UpdateTrainingSetsDto,
) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        when {
            tokenResult.isSuccess -> runCatching {
                val firebaseToken = tokenResult.getOrThrow()
                // Registering before building the call means later FirebaseToken lookups get the
                // refreshed value.
                registerSingleton(
                    FirebaseToken::class,
                    UpdateTrainingSetsFirebaseTokenProvider(firebaseToken),
                )
                val firebaseTokenRetrofitCall =
                    repository.trainingServiceDataSource.updateTrainingSets(
                        BearerToken(firebaseToken).toString(),
                        trainingId,
                        updatedTrainingSetsData,
                    )
                val networkUtils = NetworkUtils()
                when {
                    // With no network this fails at once with NetworkUnavailable; the built call
                    // is still stored below but is not enqueued here.
                    !networkUtils.isNetworkAvailable() -> callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                    else -> getInjected(AvailabilityRepository::class).isAvailable(
                        UpdateTrainingSetsRetryAvailabilityCallback(
                            callback = callback,
                            retrofitCall = firebaseTokenRetrofitCall,
                        )
                    )
                }
                // If any earlier step throws, this is skipped and the reference keeps its previous
                // call.
                this.call.element = firebaseTokenRetrofitCall
            }.onFailure {
                // Any exception while setting up the retry is reported as a generic failure and
                // recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(it)))
                Firebase.crashlytics.recordException(it)
            }
        }
        // Token refresh failed: report the original error to the caller
        if (tokenResult.exceptionOrNull() != null) {
            // exceptionOrNull is non-null exactly when the success branch was skipped, so only one
            // of the two paths runs.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(this.error))
        }
    }
}
