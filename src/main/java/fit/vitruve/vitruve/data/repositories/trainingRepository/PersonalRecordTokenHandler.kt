/*
 * Reacts to a token refresh for a personal-record request. On success it registers the new token,
 * rebuilds the request with it as the bearer token, and either fails with NetworkUnavailable or
 * lets AvailabilityRepository decide, via PersonalRecordEnqueuer, whether to send it. On refresh
 * failure the consumer gets the original error instead.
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
 * call is a mutable holder shared with the creator, which thereby sees the rebuilt request; error
 * is the failure that prompted the refresh.
 */
internal class PersonalRecordTokenHandler(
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

                // Registration comes first, so an exception in the steps below still leaves the
                // refreshed token registered.
                registerSingleton<FirebaseToken>(
                    FirebaseTokenProvider(
                        newToken = firebaseToken
                    )
                )

                val personalFirstRecordCall =
                    repository.trainingServiceDataSource.getUserPersonalRecordValue(
                        bearerToken = BearerToken(
                            firebaseToken
                        ).toString(),
                        exerciseId = exerciseId,
                        recordField = recordField.rawValue
                    )

                // Local connectivity is checked first, so an offline device fails fast and the
                // call is never sent.
                val everyThingIsOnTrack = NetworkUtils().isNetworkAvailable()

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
                // Stored in both branches, including when the device was offline and nothing was
                // sent.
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
        // A Result is either success or failure, so only one block runs; the refresh exception is
        // dropped and the consumer sees the original error.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(
                Result.failure(error)
            )
        }
    }
}
