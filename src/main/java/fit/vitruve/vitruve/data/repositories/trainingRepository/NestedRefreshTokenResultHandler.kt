/*
 * Handles the outcome of a token refresh for a training request. On success it registers the new
 * token, builds a fresh training call with it as bearer and, when the device has network, passes
 * that call to NestedAvailabilityCheckHandler through the AvailabilityRepository. On refresh
 * failure it reports the error given to the constructor. The new call is written into the shared
 * callHolder so the code that created this handler can reach it. Any exception while registering,
 * building or dispatching is wrapped as NetworkServiceError.Failure and recorded to Crashlytics.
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

class NestedRefreshTokenResultHandler(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<TrainingWithSetsDto>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
) : ((Result<String>) -> Unit) {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // This registration happens before the call is built, so a throw here skips the
                // request and lands in the catch below.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                val call = repository.trainingServiceDataSource.training(
                    bearerToken = BearerToken(newToken).toString(), trainingId
                )

                with(NetworkUtils()) {
                    // With no network the callback gets NetworkUnavailable at once, and no
                    // availability check runs.
                    if (!isNetworkAvailable()) {
                        val error =
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        callback(Result.failure(error))
                    } else {
                        val availabilityRepository = getInjected(AvailabilityRepository::class)
                        availabilityRepository.isAvailable(
                            NestedAvailabilityCheckHandler(callback, call)
                        )
                    }
                }
                // This assignment runs on both branches, so callHolder holds the new call even
                // when it was never dispatched because the network was missing.
                callHolder.element = call
            } catch (error: Throwable) {
                // If the throw comes before the assignment above, callHolder keeps its previous
                // call.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The constructor's error is reported here; the refresh failure itself is dropped
            // after logging.
            callback(Result.failure(this.error))
        }
    }
}
