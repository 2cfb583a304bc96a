/*
 * Continues a finish-training request once a token refresh completes. On a refreshed token it
 * registers a provider, so later FirebaseToken lookups return the new value, and rebuilds the
 * request with that token as a bearer header. The rebuilt request goes out only if the device has
 * a network and FinishTrainingAvailabilityHandler finds the backend available. If the refresh
 * failed, the callback receives the error captured at construction, not the refresh error.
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

internal class FinishTrainingRefreshHandler(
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
        result.onSuccess {
            try {
                // Registration comes first, so the new token is stored even when the network
                // checks below stop the request.
                registerSingleton(
                    FirebaseToken::class,
                    FinishTrainingNewTokenProvider(
                        it
                    )
                )
                val localCall =
                    repository.trainingServiceDataSource.finishTraining(
                        authorization = BearerToken(
                            it
                        ).toString(), trainingId = trainingId
                    )
                // With no network the callback gets NetworkUnavailable and no availability query
                // is made.
                NetworkUtils().let { networkUtils ->
                    if (!networkUtils.isNetworkAvailable()) {
                        localCallback(Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )))
                    } else {
                        (getInjected(AvailabilityRepository::class) as AvailabilityRepository)
                            .isAvailable(FinishTrainingAvailabilityHandler(localCallback, localCall))
                    }
                }
                // The rebuilt call is stored in the shared Ref after sending is arranged, so
                // holders of the same Ref see it. If anything above this line throws, the Ref
                // keeps its previous call.
                localCallRef.element = localCall
            } catch (error: Throwable) {
                localCallback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            localCallback(Result.failure(error))
        }
    }
}
