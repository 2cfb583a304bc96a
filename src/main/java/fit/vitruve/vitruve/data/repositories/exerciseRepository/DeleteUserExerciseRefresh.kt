/*
 * Handles the result of a token refresh for deleting a user exercise. On success it stores the new
 * token as the FirebaseToken provider and builds a new delete call with that bearer token. If the
 * device has a network, it passes the call to the backend availability check, which enqueues it.
 * If the refresh fails, the caller gets the error that started the refresh.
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

internal class DeleteUserExerciseRefresh(private val callback: (Result<Unit>) -> Unit, private val callRef: Ref.ObjectRef<Call<Unit>?>, private val error: Throwable, private val repository: DefaultExerciseRepository, private val token: String, private val exerciseId: String, private val hardDelete: Boolean) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Replaces the registered FirebaseToken provider with one that returns the
                // refreshed token.
                registerSingleton(FirebaseToken::class, object : () -> fit.vitruve.vitruve.presentation.models.FirebaseToken {
                    override fun invoke(): FirebaseToken {
                        return FirebaseToken(newToken)
                    }
                })

                val responseCallback = repository.exerciseServiceDataSource.deleteUserExercise(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    hardDelete
                )

                // With no network, the call is built but never enqueued, and the caller gets
                // NetworkUnavailable at once.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else (getInjected(AvailabilityRepository::class)).isAvailable(
                    DeleteUserExerciseRefreshRetryAvailability(callback, responseCallback)
                )

                // The built call is stored in the shared reference on both the network and
                // no-network paths, after the availability check has been started.
                callRef.element = responseCallback
            } catch (err: Throwable) {
                // Any throw while registering, building or checking is passed to the caller as a
                // generic Failure and also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(err)))
                Firebase.crashlytics.recordException(err)
            }
        }
        result.onFailure {
            Log.e(
                "retrofit",
                "Could not refresh token"
            )
            // The refresh failure itself is only logged; the caller receives the error that
            // triggered the refresh.
            callback(Result.failure(error))
        }
    }
}
