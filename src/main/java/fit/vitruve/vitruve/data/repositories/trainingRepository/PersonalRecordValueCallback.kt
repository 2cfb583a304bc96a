package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RecordField
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Callback for getting personal record value after a token refresh
 *
 * @property callback Callback to be called when the operation is complete
 * @property call Reference that receives the newly created request
 * @property error Error reported to the callback if the token refresh fails
 * @property repository Repository to be used to get the personal record value
 * @property token Token to be used to authenticate the user
 * @property exerciseId Id of the exercise to get the personal record value
 * @property recordField Field of the personal record to get the value
 */
class PersonalRecordValueCallback(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Ref.ObjectRef<Call<*>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseId: String,
    private val recordField: RecordField,
) : Function1<Result<String>, Unit> {
    override fun invoke(result: Result<String>) {
        this.handleResult(result)
    }

    /**
     * Handles the result of the token refresh
     * @param result Refreshed Firebase token, or the refresh failure
     */
    private fun handleResult(result: Result<String>) {
        // Result is either success or failure, so exactly one of this branch and the one below
        // runs per refresh.
        if (result.isSuccess) {
            val response = result.getOrThrow()

            val firebaseToken = response
            try {
                // The refreshed token is registered before the new request is built and
                // dispatched.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(firebaseToken))
                val nextRequest =
                    repository.trainingServiceDataSource
                        .getUserPersonalRecordValue(
                            BearerToken(firebaseToken).toString(),
                            exerciseId,
                            recordField.rawValue,
                        )

                // When offline, the new request is still stored in call but never dispatched, and
                // the callback gets NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)),
                    )
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable(
                        PersonalRecordAvailabilityHandler(
                            callback,
                            nextRequest,
                        ),
                    )
                }
                // The caller's reference points to the new request on both network paths, but is
                // left unchanged if anything above throws.
                call.element = nextRequest
            } catch (token_error: Throwable) {
                // Any throwable from registration, request creation or the availability check is
                // wrapped as Failure and also recorded in Crashlytics.
                callback(
                    Result.failure(NetworkServiceError.Failure(token_error)),
                )
                Firebase.crashlytics.recordException(token_error)
            }
        }
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // Reports the original error passed in, not the refresh exception.
            callback(Result.failure(error))
        }
    }
}
