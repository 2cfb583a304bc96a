/*
 * Continues a training deletion once a token refresh finishes. A successful result carries the new
 * token: it is registered as the FirebaseToken singleton, a new delete request is built with it,
 * and that request goes to the availability check only when the network is reachable. The shared
 * Ref is given the new call, so whoever holds it sees the retried request. A failed refresh passes
 * the original request error, not the refresh error, to the callback.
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

import retrofit2.Call
import retrofit2.Response

import kotlin.jvm.internal.Ref

/**
 * Handles the result of a token refresh: on success it stores the new Firebase token and
 * retries the training deletion, on failure it reports the original error to the callback.
 */
class DeleteTrainingRefreshCallback(
    private val callback: (Result<Response<Void>>) -> Unit,
    private val call: Ref.ObjectRef<Call<Void>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess){
            try {
                val refreshedToken = result.getOrThrow()
                // Registering before building the request means later lookups of FirebaseToken get
                // the refreshed value.
                registerSingleton(
                    FirebaseToken::class,
                    DeleteTrainingFirebaseTokenProvider(refreshedToken)
                )
                // The request is built with the refreshed token, the one the registered provider
                // returns.
                val newCall = repository.trainingServiceDataSource.deleteTraining(
                    BearerToken(refreshedToken).toString(), trainingId
                )
                if (NetworkUtils().isNetworkAvailable()) {
                    // The new call is not run here; it is handed with the callback to
                    // DeleteTrainingAvailabilityCallback, which decides what to do once
                    // availability is known.
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(
                            DeleteTrainingAvailabilityCallback(callback,newCall)
                        )
                } else {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                }
                // This is set on both network branches, even when the request was never sent.
                call.element = newCall
            }
            catch (exception:Throwable)
            {
                // Any throw in the block, including while building the request, reaches the
                // callback wrapped in Failure and is then recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        // A successful result has no exception, so only one of the two branches runs for each
        // result.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
