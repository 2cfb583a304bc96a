/*
 * Retries a personal-record request once a token refresh has finished. A successful refresh
 * registers a provider for the new token and builds a new getUserPersonalRecordValue call from it.
 * When the network is down the caller gets a NetworkUnavailable error. Otherwise the availability
 * repository is queried with PersonalRecordRetryAvailabilityCheck, which enqueues the call only if
 * the backend is reachable. A failed refresh logs and reports the error that first caused the
 * refresh. Only one branch runs for a given Result.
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

/**
 * Refresh handler for getUserPersonalRecordValue.
 * Retries the request once the token refresh completes.
 */
class PersonalRecordRetryAfterTokenRefresh(private val callback: (result: Result<UserPersonalRecordValue>) -> Unit, private val call: Ref.ObjectRef<Call<UserPersonalRecordValue>>, private val error: Throwable, private val repository: DefaultTrainingRepository, private val token: String, private val exerciseId: String, private val recordField: RecordField) : (Result<String>) -> Unit {
    override fun invoke(refreshResult: Result<String>) {
        if (refreshResult.isSuccess) {
            // Success means the Result holds a non-null String, so the assertion always passes.
            val refreshedToken = refreshResult.getOrNull()!!
            try {
                // Installs a provider for FirebaseToken that yields the refreshed token, before
                // the new call is created.
                registerSingleton(FirebaseToken::class, PersonalRecordRetryTokenProvider(refreshedToken))
                val retriedCall = repository.trainingServiceDataSource.getUserPersonalRecordValue(
                    BearerToken(refreshedToken).toString(),
                    exerciseId,
                    recordField.rawValue
                )
                val networkHandler = NetworkUtils()
                if (!networkHandler.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(PersonalRecordRetryAvailabilityCheck(callback, retriedCall))
                }
                // Assigned whether the device was offline or online, so the shared reference holds
                // the newest call unless something above threw.
                call.element = retriedCall
            } catch (t: Throwable) {
                // Any throw in registration, call creation, the network check or the availability
                // lookup is turned into NetworkServiceError.Failure.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the error that started the refresh, not the exception from the
            // refresh itself.
            callback(Result.failure(error))
        }
    }
}
