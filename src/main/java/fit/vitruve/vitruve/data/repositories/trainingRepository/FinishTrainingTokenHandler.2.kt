/*
 * Continues a finish-training attempt after a token refresh. With a new token, it registers that
 * token as the FirebaseToken singleton and builds a fresh finishTraining call with it. It sends
 * that call through the availability gate if the device has a network, and otherwise reports
 * NetworkUnavailable. A failed refresh reports the original error, not the refresh failure.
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

internal class FinishTrainingTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {
    override fun invoke(newToken: Result<String>) {
        if (newToken.isSuccess) {
            try {
                // The token is registered before the call is built, so later FirebaseToken lookups
                // get the refreshed value even if this request then fails.
                registerSingleton(FirebaseToken::class, FinishTrainingTokenFactory(newRaw = newToken.getOrThrow()))
                val newCall = repository.trainingServiceDataSource.finishTraining(
                    token = BearerToken(token = newToken.getOrThrow()).toString(),
                    id = trainingId
                )
                val networkUtils = NetworkUtils()
                if (networkUtils.isNetworkAvailable()) {
                    val availabilityService: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityService.isAvailable(FinishTrainingAvailabilityHandler(
                        callback = callback,
                        call = newCall
                    ))
                } else {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }
                // Set after dispatch, including when no network was found, so the caller holds the
                // latest call; if anything above throws, callRef keeps its old call.
                callRef.element = newCall
            } catch (exception: Throwable) {
                // Any exception in this block is reported as a Failure wrapping that exception,
                // not the original error.
                callback(Result.failure(NetworkServiceError.Failure(error = exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        // Only a failed refresh carries an exception, so a successful refresh never reaches this
        // second callback.
        newToken.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
