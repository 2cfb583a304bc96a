/*
 * Handles a token refresh result for a failed training request. A new token is registered through
 * RetryTrainingTokenFactory and used to rebuild the training call. After local network and backend
 * availability checks, RetryEnqueueOnAvailability receives the call, and callRef is updated to it.
 * A failed refresh passes the original error to the callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class RetryTrainingTokenRefresh(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<TrainingWithSetsDto>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {
    
    override fun invoke(result: Result<String>) {
        when {
            result.isSuccess -> {
                val newToken = result.getOrThrow()
                try {
                    // Registration happens before the call is built, so FirebaseToken lookups
                    // already see the new token.
                    registerSingleton<FirebaseToken>(RetryTrainingTokenFactory(newToken))
                    // Only the bearer token changes. For a refreshed token t, the header value is
                    // BearerToken(t).toString().
                    val updatedCall = repository.trainingServiceDataSource.training(
                        bearerToken = BearerToken(newToken).toString(),
                        trainingId = trainingId
                    )

                    // With no local network, the backend check is skipped and NetworkUnavailable
                    // is reported instead.
                    if (NetworkUtils().isNetworkAvailable()) {
                        getInjected<AvailabilityRepository>().isAvailable(
                            RetryEnqueueOnAvailability(callback, updatedCall)
                        )
                    } else {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                            )
                        )
                    }

                    // Assigned even when NetworkUnavailable was reported, so callRef always holds
                    // the newest call once building succeeded.
                    callRef.element = updatedCall
                } catch (throwable: Throwable) {
                    // Any exception in the success path becomes a Failure result and is also sent
                    // to Crashlytics.
                    callback(Result.failure(NetworkServiceError.Failure(throwable)))
                    Firebase.crashlytics.recordException(throwable)
                }
            }
        }

        when {
            result.isFailure -> {
                Log.e("retrofit", "Could not refresh token")
                // The refresh's own failure is only logged. The caller gets the error that
                // triggered the refresh.
                callback(Result.failure(error))
            }
        }
    }
}
