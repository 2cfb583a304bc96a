/*
 * Reacts to the outcome of a token refresh for one training request. On success it stores the new
 * token, builds a replacement call, then checks the network. With no network it reports an error;
 * otherwise it hands off to the availability check. The replacement call is also written into the
 * shared Ref. A failed refresh is logged and reported with the error that triggered the refresh.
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

// Handles the result of a token refresh: on success the training request is rebuilt
// with the new token, on failure the original error is passed on.
private class TrainingFetchCallback(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Ref.ObjectRef<Call<*>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val firbaseToken = result.getOrThrow()
            try {
                // The refreshed token is registered under FirebaseToken before the request is
                // rebuilt with it as a bearer header.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(firbaseToken))
                val newCall =
                    repository.trainingServiceDataSource.training(
                        BearerToken(firbaseToken).toString(), trainingId
                    )
                // The offline check runs after the call is built, so newCall still replaces the
                // Ref's call even when offline is reported.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val exception = NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )
                    callback(Result.failure(exception))
                } else {
                    // TrainingAvailabilityCallbackRetry receives the caller's callback and the
                    // rebuilt call.
                    getInjected(AvailabilityRepository::class).isAvailable(
                        TrainingAvailabilityCallbackRetry(callback, newCall)
                    )
                }
                // Whoever holds the Ref now sees the rebuilt request instead of the one that
                // failed.
                call.element = newCall
            } catch (e: Throwable) {
                // A throw before the Ref update leaves the old call in place.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // The refresh exception is only logged; the caller gets the original error.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
