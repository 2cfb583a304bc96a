/*
 * Handles the outcome of a token refresh. On success it registers the new token as the
 * FirebaseToken singleton and builds a finish-training call authorised with it, then either
 * reports that the network is unavailable or passes the call to the availability check. On failure
 * it reports the error that started the refresh. The built call is written into the shared
 * reference.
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

// Receives the refreshed Firebase token and retries the finish-training request with it.
private class FinishTrainingCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Ref.ObjectRef<Call<*>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
) : (Result<String>) -> Unit {

    override fun invoke(p1: Result<String>) {
        val callback = callback
        val callRef = call

        // Only one of the two handlers below runs, since a Result holds either a value or an
        // exception.
        p1.onSuccess {
            try {
                registerSingleton(FirebaseToken::class) { FirebaseToken(it) }

                val trainingCall = repository.trainingServiceDataSource.finishTraining(
                    BearerToken(it).toString(), trainingId
                )

                if (!NetworkUtils().isNetworkAvailable()) {
                    val connectionError = NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )

                    callback(Result.failure(connectionError))
                } else {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(availabilityCallback(callback, trainingCall))
                }
                // The call is stored in both branches, even when the network is down and the call
                // is not started here.
                trainingCall.also { callRef.element = it }
            } catch (exception: Throwable) {
                // A throw from registration, call creation or the availability check ends up here,
                // wrapped as a Failure.
                callback(Result.failure(NetworkServiceError.Failure(exception)))

                Firebase.crashlytics.recordException(exception)
            }
        }
        p1.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // This passes on the original error that triggered the refresh, not the refresh
            // failure itself.
            callback(Result.failure(error))
        }
    }
}
