/*
 * Continues a personal record request after a token refresh, for the retried path. A successful
 * refresh registers the new token and builds a new request with it. That request and the callback
 * go to RetriedPersonalRecordAvailabilityHandler, or the callback fails with NetworkUnavailable
 * when the device is offline. A failed refresh hands back the error given at construction.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RecordField
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class PersonalRecordTokenRefreshRetryHandler(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Ref.ObjectRef<Call<UserPersonalRecordValue>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseId: String,
    private val recordField: RecordField,
) : (Result<String>) -> Unit {

    override fun invoke(tokenRefreshResult: Result<String>) {
        tokenRefreshResult.onSuccess { newToken ->
            try {
                // Done first so that later resolution of FirebaseToken yields the new token rather
                // than the expired one.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(newToken))
                val secondCall = repository.trainingServiceDataSource.getUserPersonalRecordValue(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    recordField.rawValue
                )

                val networkUtils = NetworkUtils()
                // The offline branch fails immediately without asking the availability repository.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    ))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The retried handler is used here instead of PersonalRecordAvailabilityCheck.
                    availabilityRepository.isAvailable(RetriedPersonalRecordAvailabilityHandler(callback, secondCall))
                }
                // Set after either branch, so the shared reference always ends up pointing at the
                // request made with the new token.
                call.element = secondCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // The caller sees the original error, not the refresh failure.
        tokenRefreshResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
