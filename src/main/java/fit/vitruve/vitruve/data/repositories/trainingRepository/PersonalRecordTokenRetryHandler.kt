/*
 * Completes a token refresh for a personal-record request. A new token is registered, the request
 * is rebuilt with it as the bearer token, and it is sent only when the device is online and
 * AvailabilityRepository reports the backend reachable through PersonalRecordEnqueuer. A failed
 * refresh reports the original error to the consumer.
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
 * error is the failure that led to the refresh, and the ObjectRef lets the creator read the
 * replacement call once this handler has run.
 */
internal class PersonalRecordTokenRetryHandler(
    private val callback: (Result<Any>) -> Unit,
    private val call: Ref.ObjectRef<Call<UserPersonalRecordValue>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseId: String,
    private val recordField: RecordField
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val firebaseToken = result.getOrThrow()

                // Done before the call is built, so the new token stays registered even if a later
                // step throws.
                registerSingleton<FirebaseToken>(
                    FirebaseTokenProvider(
                        newToken = firebaseToken
                    )
                )

                // Only builds the Retrofit call; nothing goes over the network until
                // PersonalRecordEnqueuer enqueues it.
                val personalFirstRecordCall =
                    repository.trainingServiceDataSource.getUserPersonalRecordValue(
                        bearerToken = BearerToken(
                            firebaseToken
                        ).toString(),
                        exerciseId = exerciseId,
                        recordField = recordField.rawValue
                    )

                val everyThingIsOnTrack = NetworkUtils().isNetworkAvailable()

                // Without connectivity the backend probe is skipped and the consumer gets
                // NetworkUnavailable.
                if (!everyThingIsOnTrack) {
                    callback.invoke(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val availabilityRepository =
                        getInjected<AvailabilityRepository>()

                    availabilityRepository.isAvailable(
                        PersonalRecordEnqueuer(
                            callback = callback,
                            call = personalFirstRecordCall
                        )
                    )
                }
                // Updated whether or not the call was dispatched.
                call.element = personalFirstRecordCall
            } catch (throwable: Throwable) {
                callback.invoke(
                    Result.failure(
                        NetworkServiceError.Failure(throwable)
                    )
                )
                Firebase.crashlytics.recordException(throwable)
            }
        }
        // Runs only when the refresh itself failed, forwarding the stored error rather than the
        // refresh exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(
                Result.failure(error)
            )
        }
    }
}
