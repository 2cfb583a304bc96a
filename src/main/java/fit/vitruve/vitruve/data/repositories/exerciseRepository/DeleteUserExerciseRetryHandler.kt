/*
 * Continues a delete-exercise request once a token refresh attempt completes. On success it
 * registers the new token, builds a fresh delete call with it, then either fails fast when the
 * device has no network or passes the call to the availability check. That check enqueues the call
 * only if the backend is reachable. On refresh failure it logs and reports the error it was
 * constructed with.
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

import kotlin.jvm.internal.Ref

import retrofit2.Call

class DeleteUserExerciseRetryHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean,
): (Result<String>) -> Unit {
    override fun invoke(newTokenResult: Result<String>) {
        if (newTokenResult.isSuccess) {
            try {
                val newToken = newTokenResult.getOrThrow()

                // Done before the call is built, so the registered FirebaseToken matches the
                // bearer header sent with it.
                registerSingleton(
                    FirebaseToken::class,
                    FirebaseTokenFactory(newToken)
                )
                val newCall = repository.exerciseServiceDataSource.deleteUserExercise(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    hardDelete,
                )

                val networkUtils = NetworkUtils()
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        BackendAvailabilityHandler(
                            callback = callback,
                            call = newCall
                        )
                    )
                }

                callHolder.element = newCall

            } catch (exception: Throwable) {
                // Exceptions from registration, call construction or dispatch become
                // NetworkServiceError.Failure and are recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        // A Result is either success or failure, so exactly one of the two branches runs per
        // invocation.
        if (newTokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
