/*
 * Continues a training deletion after a Firebase token refresh. On success the new token is
 * registered as the FirebaseToken singleton, and a fresh delete call is built with it and routed
 * through the network check and DeleteTrainingBackendCheck, so DeleteTrainingCallback maps the
 * reply. On failure the callback gets the stored error.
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

private class DeleteTrainingTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // On a refreshed Firebase token, register it and send the deletion again
        if (result.isSuccess) {
            val newFirebaseToken = result.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class, DeleteTrainingFirebaseTokenProvider(newFirebaseToken))
                // The retry carries the refreshed Firebase token as its bearer token.
                val retryCall = repository.trainingServiceDataSource.deleteTraining(
                    BearerToken(newFirebaseToken).toString(),
                    trainingId,
                )
                val networkUtils = NetworkUtils()
                // With no device network the backend check is skipped and the callback gets
                // NetworkUnavailable.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val repo = getInjected(AvailabilityRepository::class)
                    repo.isAvailable(DeleteTrainingBackendCheck(callback, retryCall))
                }
                // Runs in both branches above, after dispatch has started, so the reference ends
                // up holding the retry call.
                callRef.element = retryCall
            } catch (e: Throwable) {
                // Any throw from registration, building the call or the checks is reported as a
                // generic Failure before being recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // Reports the original error held by this object rather than the refresh exception.
            callback(Result.failure(error))
        }
    }
}
