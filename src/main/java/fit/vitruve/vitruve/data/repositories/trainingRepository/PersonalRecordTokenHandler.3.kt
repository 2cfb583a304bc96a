/*
 * Continues a personal-record fetch once a Firebase token result arrives. On success it registers
 * the new token as a singleton and builds the Retrofit call with it as a bearer token. It then
 * routes that call through a network check and the AvailabilityRepository to
 * PersonalRecordAvailabilityHandler. The built call is also written into the shared Ref. A failed
 * token result passes the constructor's error to the callback instead.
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

class PersonalRecordTokenHandler(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Ref.ObjectRef<Call<UserPersonalRecordValue>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseId: String,
    private val recordField: RecordField
) : (Result<String>) -> Unit {
    override fun invoke(firebaseTokenResult: Result<String>) {
        if (firebaseTokenResult.isSuccess) {
            val firebaseToken = firebaseTokenResult.getOrThrow()
            try {
                // The token is registered before the call is built, so later injected lookups of
                // FirebaseToken get the refreshed value.
                registerSingleton<FirebaseToken>(FirebaseTokenSupplier(firebaseToken))
                val personalRecordCall =
                    repository.trainingServiceDataSource.getUserPersonalRecordValue(
                        BearerToken(firebaseToken).toString(),
                        exerciseId,
                        recordField.rawValue
                    )
                // An offline device fails at once with NetworkUnavailable. The call is still
                // created and stored below, but it is not enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        PersonalRecordAvailabilityHandler(callback, personalRecordCall)
                    )
                }
                // This write happens after dispatch, so anyone holding the same Ref reads the new
                // call, even when it was never enqueued.
                call.element = personalRecordCall
            } catch (e: Throwable) {
                // Any exception while registering, building or dispatching becomes a
                // NetworkServiceError.Failure for the callback and is recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A Result is either success or failure, so exactly one of the two branches runs. This one
        // surfaces the constructor's error, not the exception from the token refresh.
        if (firebaseTokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
