/*
 * Handles the result of a token refresh for a personal record request. On success it registers the
 * new token, builds a fresh request with it, and then either fails at once when there is no
 * network or passes that request and the callback to PersonalRecordAvailabilityCheck. On refresh
 * failure the caller gets the original error given at construction.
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

class PersonalRecordTokenRefreshHandler(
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
                // Registered before the request is built, so anything that resolves FirebaseToken
                // afterwards gets the refreshed value.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(newToken))
                val secondCall = repository.trainingServiceDataSource.getUserPersonalRecordValue(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    recordField.rawValue
                )

                val networkUtils = NetworkUtils()
                // The network is checked only after the request exists, so even the unavailable
                // branch leaves secondCall stored below.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    ))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(PersonalRecordAvailabilityCheck(callback, secondCall))
                }
                // This assignment runs after either branch, so holders of the shared reference see
                // the latest request even if it was never enqueued.
                call.element = secondCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // The refresh failure itself is not forwarded; the caller receives the error that led to
        // the refresh.
        tokenRefreshResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
