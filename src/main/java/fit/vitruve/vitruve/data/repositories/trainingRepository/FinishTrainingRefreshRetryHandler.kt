/*
 * Handles the result of a token refresh for a finish-training request and, on success, reissues
 * the request with the new token. The new token is registered as the FirebaseToken singleton
 * through FinishTrainingRetryTokenProvider, and a fresh call is built with a bearer header. That
 * call is handed to FinishTrainingAvailabilityHandler only when a network is present. A failed
 * refresh reports the original error given at construction.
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

internal class FinishTrainingRefreshRetryHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) :
    (Result<String>) -> Unit {
    override operator fun invoke(result: Result<String>) {
        val localCallback = callback
        val localCallRef = callRef
        // The try covers registration, call creation and both checks, so any throw among them
        // becomes a NetworkServiceError.Failure and is recorded to Crashlytics.
        result.onSuccess {
            try {
                registerSingleton(
                    FirebaseToken::class,
                    FinishTrainingRetryTokenProvider(
                        it
                    )
                )
                val call =
                    repository.trainingServiceDataSource.finishTraining(
                        bearerToken = BearerToken(
                            it
                        ).toString(), trainingId = trainingId
                    )
                NetworkUtils().let { networkUtils ->
                    if (!networkUtils.isNetworkAvailable()) {
                        localCallback(Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )))
                    } else {
                        getInjected(AvailabilityRepository::class)
                            .isAvailable(FinishTrainingAvailabilityHandler(localCallback, call))
                    }
                }
                // Assigned last, so if anything above throws the shared Ref still holds the
                // earlier call.
                localCallRef.element = call
            } catch (error: Throwable) {
                localCallback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure itself is dropped, and the caller sees the error that triggered
            // the refresh.
            localCallback(Result.failure(error))
        }
    }
}
