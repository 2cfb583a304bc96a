/*
 * Handles the outcome of a token refresh for a pending delete-exercise request. A new token is
 * registered as the FirebaseToken, used as the bearer header of a rebuilt delete call, and that
 * call is dispatched through the network check and the backend availability check. A failed
 * refresh is logged and the original error is passed back to the caller. Both outcomes end in the
 * same callback.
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

class DeleteUserExerciseTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean,
) : (Result<String>) -> Unit {
    override fun invoke(newTokenResult: Result<String>) {

        if (newTokenResult.isSuccess) {
            try {
                val newToken = newTokenResult.getOrThrow()

                // Registration precedes the call so the stored FirebaseToken and the header sent
                // agree.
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
                // Without network the call is never sent, and the caller gets NetworkUnavailable
                // at once.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        BackendAvailabilityHandler(
                        callback = callback,
                        call = newCall
                        ))
                }

                callHolder.element = newCall

            } catch (exception: Throwable) {
                // Any thrown exception reaches the caller as NetworkServiceError.Failure and is
                // also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        // Only a failed refresh has an exception, so this never runs after the success branch.
        if (newTokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
