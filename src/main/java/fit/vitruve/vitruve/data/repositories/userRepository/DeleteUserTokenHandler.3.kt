/*
 * Continues a user deletion after a token refresh attempt. With a new token, it registers that
 * token for FirebaseToken and builds a fresh delete call with a bearer header. It sends the call
 * only if the device has network and the AvailabilityRepository check passes, through
 * DeleteUserConnectionCheck. If the refresh failed, the callback gets the error supplied at
 * construction, not the refresh exception.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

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

class DeleteUserTokenHandler(private val callback: (Result<Unit?>) -> Unit,
                                         private val callRef: Ref.ObjectRef<Call<Unit>?>,
                                         private val error: Throwable,
                                         private val repository: DefaultUserRepository,
                                         private val token: String) : (Result<String>) -> Unit {

    /**
     * A Result is either a success or a failure, so only one of the two blocks below runs.
     */
    override fun invoke(tokenResult: Result<String>) {
        tokenResult.onSuccess { newToken ->
            @Suppress("TooGenericExceptionCaught")
            try {
                // Registers a provider of the new token as the FirebaseToken singleton before the
                // retried call is built.
                FirebaseToken::class.registerSingleton(FirebaseTokenProvider(newToken))
                val retriedUserDeleteCall = repository.userServiceDataSource.deleteUser(BearerToken(newToken).toString())
                // Without network the retried call is not sent, and NetworkUnavailable is reported
                // at once.
                if(!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = AvailabilityRepository::class.getInjected()
                    availabilityRepository.isAvailable(
                            DeleteUserConnectionCheck(
                                    callback, retriedUserDeleteCall
                            )
                    )
                }
                // Stored in both branches, including when no network is available, so the
                // reference names the latest call built for this deletion.
                callRef.element = retriedUserDeleteCall
            } catch (e: Throwable) {
                // Any throw during registration, call creation or the availability request is
                // reported as a generic Failure and then recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        tokenResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // Reports the error this handler was built with, so the caller sees the failure that
            // triggered the refresh.
            callback(Result.failure(error))
        }
    }
}
