/*
 * Handles a token refresh before finishing a training. On success, it rebuilds the finish request
 * with the new bearer token, checks device network and then backend availability through
 * FinishTrainingAvailabilityListener, and stores the new call in the shared Ref. On refresh
 * failure, it reports the error given at construction instead of the refresh error.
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

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * call is a shared reference, so whoever holds the same Ref can reach the replacement request
 * after this runs.
 */
class FinishTrainingTokenListener(private val callback: (Result<Unit>) -> Unit,
                                  private val call: Ref.ObjectRef<Call<Unit>?>,
                                  private val error: Throwable,
                                  private val repository: DefaultTrainingRepository,
                                  private val token: String,
                                  private val trainingId: String): (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {

            val newToken = tokenResult.getOrThrow()

            try {
                // registerSingleton gets a factory for FirebaseToken(newToken) before the new
                // request is built.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }


                // The request is rebuilt rather than reused, because the old one carries the
                // previous token.
                val newCall = repository.trainingServiceDataSource.finishTraining(BearerToken(newToken).toString(), trainingId)

                // The device network is checked first, so NetworkUnavailable is reported without
                // asking the availability repository.
                val isNetworkAvailable = NetworkUtils().isNetworkAvailable()

                if (!isNetworkAvailable) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    availabilityRepository.isAvailable(FinishTrainingAvailabilityListener(callback, newCall))
                }
                // The Ref is updated even when the network is unavailable. It is not updated if
                // anything above throws.
                call.element = newCall
            } catch (throwable: Throwable) {
                // Any throwable in this block, including from building the request, reaches the
                // callback as a generic Failure and is also recorded.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }

        // A successful result has no exception, so only the failure path reaches this block.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")

            // The callback gets the original error, not the refresh exception.
            callback(Result.failure(error))
        }

    }
}
