/*
 * Continues a personal-record request after an attempt to refresh the Firebase token. On a
 * successful refresh it registers the new token for the FirebaseToken type and builds a fresh
 * request that carries that token. If the device has network, it hands the request to the
 * availability check, which enqueues it once the backend answers available. The new call is stored
 * in callRef. A failed refresh is logged and delivers the error given at construction instead, and
 * exceptions on the success path become a generic Failure recorded to Crashlytics.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * error is the failure supplied by the creator; the callback receives it unchanged when the token
 * refresh itself fails.
 */
class PersonalRecordTokenHandler(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserPersonalRecordValue>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseId: String,
    private val recordField: RecordField): (Result<String>) -> Unit {

    override fun invoke(firebaseTokenResult: Result<String>) {
        if (firebaseTokenResult.isSuccess) {
            try {
                // Registers a NewFirebaseTokenLambda that carries the refreshed string. getOrNull
                // is non-null here because the result succeeded.
                fit.vitruve.vitruve.presentation.utils.dependencyInjection
                    .registerSingleton(
                        FirebaseToken::class,
                        NewFirebaseTokenLambda(firebaseTokenResult.getOrNull() as String))
                // The Authorization header uses the string from firebaseTokenResult.
                val refreshedCall =
                    repository
                        .trainingServiceDataSource
                        .getUserPersonalRecordValue(
                            BearerToken(firebaseTokenResult.getOrThrow()).toString(),
                            this.exerciseId,
                            this.recordField.rawValue)
                if (!NetworkUtils().isNetworkAvailable())
                    callback(
                        Result.failure<UserPersonalRecordValue>(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable)))
                else
                    getInjected(
                        AvailabilityRepository::class)
                        .isAvailable(PersonalRecordAvailabilityCheck(callback, refreshedCall))
                // Assigned after the network and availability branch, whichever way it went, so
                // callRef holds the refreshed call even when that call was never enqueued.
                callRef.element = refreshedCall
            } catch (error: Throwable) {
                callback(Result.failure<UserPersonalRecordValue>(
                    NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        // A Result is either success or failure, so exactly one of the two blocks runs.
        if (firebaseTokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            val result = Result.failure<UserPersonalRecordValue>(error)
            callback(result)
        }
    }
}
