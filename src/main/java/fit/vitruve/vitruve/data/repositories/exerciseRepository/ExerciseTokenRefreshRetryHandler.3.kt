/*
 * Retries the exercise request with a refreshed token, as the callback that receives the refresh
 * result. On success it registers a RetryFirebaseTokenSupplier and rebuilds the exercise call with
 * the new bearer token. When the device has network, it asks the injected AvailabilityRepository
 * to report to a RetryAvailabilityResultHandler. That handler either fails with
 * BackendServerUnreachable or enqueues the call with RetryExerciseResponseCallback, which turns
 * the HTTP outcome into the Result given to callback. The call is written to callRef after
 * dispatch; a failed refresh returns the construction-time error.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class ExerciseTokenRefreshRetryHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String
) : (Result<String>) -> Unit {
    override fun invoke(freshTokenResult: Result<String>) {
        if(freshTokenResult.isSuccess) {
            val newToken = freshTokenResult.getOrThrow()
            try {
                // Registered before the call is built; a throw here skips the request and goes to
                // the catch.
                registerSingleton(FirebaseToken::class, RetryFirebaseTokenSupplier(newToken))
                val call = repository.exerciseServiceDataSource.exercise(
                    BearerToken(newToken).toString(),
                    exerciseId
                )
                // Without network the caller gets NetworkUnavailable, and the built call is never
                // enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError
                                .ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    // The answer arrives through RetryAvailabilityResultHandler, which holds both
                    // the callback and this call and starts the call only when the backend is
                    // reported available.
                    getInjected(AvailabilityRepository::class).isAvailable(
                        RetryAvailabilityResultHandler(callback, call)
                    )
                }
                // Written on both network branches, after dispatch, so callRef may be set only
                // after the call is already enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Failures from registering, building or dispatching are wrapped as
                // NetworkServiceError.Failure and also sent to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if(freshTokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // Reports the error passed in at construction instead of the refresh exception.
            callback(Result.failure(error))
        }
    }

}
