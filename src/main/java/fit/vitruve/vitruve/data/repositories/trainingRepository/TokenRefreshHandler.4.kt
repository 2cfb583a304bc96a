/*
 * Continues a personal-record-value request once a token refresh finishes. On success it registers
 * the refreshed token under FirebaseToken and builds a new request authorized with that token. If
 * the device has network, it hands the request to the availability check through
 * AvailabilityEnqueueListener and then stores it in the shared call reference. On a failed refresh
 * it forwards the error given at construction to the callback.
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
 * The call is a shared mutable reference, so the caller can observe the replacement request
 * created here.
 */
class TokenRefreshHandler(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Ref.ObjectRef<Call<UserPersonalRecordValue>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseId: String,
    private val recordField: RecordField
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val refreshedToken: String  = result.getOrThrow()
                // The refreshed token is wrapped in NewFirebaseTokenProvider and registered as the
                // FirebaseToken singleton before the new request is built.
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenProvider(newToken = refreshedToken)
                )
                // The request is only built here and is not sent until the availability listener
                // enqueues it.
                val recordRequest =
                    (repository.trainingServiceDataSource.getUserPersonalRecordValue(
                        BearerToken(refreshedToken).toString(), exerciseId, recordField.rawValue
                    ))

                // Without network, the callback gets NetworkUnavailable and the request is never
                // enqueued, although it is still stored below.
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
                        AvailabilityEnqueueListener(
                            callback,
                            recordRequest
                        )
                    )
                }
                // The assignment runs after dispatch in both branches, so holders of the reference
                // see the new request even when it was not enqueued.
                call.element = recordRequest
            } catch (error: Throwable) {
                // Any throw while building or dispatching becomes a Failure for the callback and
                // is also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        // if error, so we forward it to callback
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // The callback receives the error passed to the constructor, not the refresh
            // exception.
            callback(Result.failure(error))
        }
    }
}
