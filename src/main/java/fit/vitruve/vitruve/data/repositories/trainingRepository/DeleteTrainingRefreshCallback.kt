/*
 * Handles the result of a token refresh made after a delete-training request failed. On success it
 * registers the new token as the FirebaseToken provider and builds a fresh delete call with that
 * bearer token. It then checks network and backend availability, hands the call to
 * DeleteTrainingAvailabilityHandler and records it in callRef. On failure it reports the original
 * request error instead.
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

class DeleteTrainingRefreshCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token:String,
    private val trainingId:String) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val newToken = result.getOrThrow()
                // Registers a provider that yields the refreshed token for FirebaseToken before
                // the new call is built.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                val newCall = repository.trainingServiceDataSource.deleteTraining(
                    BearerToken(newToken).toString(),
                    trainingId
                )

                // Without a network the new call is not enqueued, and the callback receives
                // NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(DeleteTrainingAvailabilityHandler(callback, newCall))
                }
                // The call is kept even when it was never enqueued
                callRef.element = newCall

            } catch (t: Throwable) {
                // Any exception while building or dispatching the new call is reported to the
                // callback and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // Only a failed refresh has an exception here, so exactly one of the two branches calls
        // back. The refresh error itself is dropped in favour of the original error.
        if (result.exceptionOrNull() !=null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
