/*
 * Continues a personal record request after a token refresh attempt. On success it registers the
 * new token for injection and builds a fresh request with it. It then sends that request through
 * the network check and the backend availability check using RetryAvailabilityListener. On refresh
 * failure it hands the error it was constructed with to the callback.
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

// Once the Firebase token has been refreshed, retries the personal record request; on refresh failure reports the original error.
internal class TokenRefreshCallback(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Ref.ObjectRef<Call<UserPersonalRecordValue>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseId: String,
    private val recordField: RecordField
) : (Result<String>) -> Unit {
    override fun invoke(newToken: Result<String>) {
        // A Result is either success or failure, so only one of this block and the exceptionOrNull
        // block below runs.
        newToken.getOrNull()?.let { token ->
            try {
                val providerOfNewToken = NewFirebaseTokenProvider(token)
                // Registers a provider of the new token under FirebaseToken so that injected
                // lookups can get it.
                registerSingleton(FirebaseToken::class, providerOfNewToken)

                // The call is only created here, and RetryAvailabilityListener enqueues it once
                // the backend reports that it is available.
                val userPersonalRecordValueCall = repository.trainingServiceDataSource.getUserPersonalRecordValue(
                    token = BearerToken(token).toString(),
                    exerciseId = exerciseId,
                    recordField = recordField.rawValue
                )
                // With no network the backend check is skipped and the call is never sent, though
                // it is still stored below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        RetryAvailabilityListener(callback, userPersonalRecordValueCall)
                    )
                }
                // Replaces the call held in the shared reference with the retry call, so holders
                // of that Ref see the newest request.
                call.element = userPersonalRecordValueCall
            } catch (exception: Throwable) {
                // Any throw from registration, call creation or the availability check is reported
                // as Failure and also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        newToken.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // Reports the original error passed in at construction, not the exception from the
            // refresh.
            callback(Result.failure(error))
        }
    }
}
