/*
 * Does the same refresh-then-delete step as the other refresh handler, but registers the token
 * through DeleteUserExerciseRefreshRetryTokenProvider. A successful refresh leads to a new delete
 * call, then a network check, then a backend availability check, then an enqueue. A failed refresh
 * returns the error that started the refresh.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.Result
import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class DeleteUserExerciseRefreshRetry(private val callback: (Result<Unit>) -> Unit, private val callRef: Ref.ObjectRef<Call<Unit>?>, private val error: Throwable, private val repository: DefaultExerciseRepository, private val token: String, private val exerciseId: String, private val hardDelete: Boolean) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // From here on, injected FirebaseToken lookups go through a provider that wraps
                // the refreshed token.
                registerSingleton(FirebaseToken::class, DeleteUserExerciseRefreshRetryTokenProvider(newToken))

                val responseCallback = repository.exerciseServiceDataSource.deleteUserExercise(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    hardDelete
                )

                // The network check comes after the call is built, so an offline device still gets
                // a call object in callRef but no request.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else (getInjected(AvailabilityRepository::class)).isAvailable(
                    DeleteUserExerciseRefreshRetryAvailability(callback, responseCallback)
                )

                // The call is stored whether or not it was enqueued.
                callRef.element = responseCallback
            } catch (err: Throwable) {
                // Errors from registration, building the call or the checks become a generic
                // Failure and are recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(err)))
                Firebase.crashlytics.recordException(err)
            }
        }
        result.onFailure {
            Log.e(
                "retrofit",
                "Could not refresh token"
            )
            // The refresh error is dropped; the caller sees the error that triggered the refresh.
            callback(Result.failure(error))
        }
    }
}
