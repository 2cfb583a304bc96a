/*
 * Continues a finish-training request after a token refresh. On a successful refresh it registers
 * the new token, rebuilds the call with a Bearer header and stores it in the shared callRef. It
 * then checks local network and server availability before FinishTrainingAvailabilityHandler
 * enqueues the call. On a failed refresh it reports the original error passed in, not the refresh
 * failure.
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

class FinishTrainingTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String) : (Result<String>) -> Unit {

    override fun invoke(refreshResult: Result<String>) {
        if (refreshResult.isSuccess) {
            val newToken = refreshResult.getOrThrow()
            // Registering first makes later FirebaseToken lookups get the new token; if building
            // the call throws, the catch reports it as Failure and records it to Crashlytics.
            try { registerSingleton<FirebaseToken>(NewFirebaseTokenProvider(newToken))
                callRef.element =  repository.trainingServiceDataSource.finishTraining(
                    authorization = BearerToken(newToken).toString(),
                    trainingId
                ).also { call ->
                    if (!NetworkUtils().isNetworkAvailable()) return@also callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                    // Reached only when the network is present; the server check decides whether
                    // the call is sent.
                    getInjected<AvailabilityRepository>().isAvailable(
                        FinishTrainingAvailabilityHandler(callback = callback, call = call)
                    )
                }
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        // isSuccess and exceptionOrNull are exclusive, so only one branch runs; the callback
        // receives the error that triggered the refresh.
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
