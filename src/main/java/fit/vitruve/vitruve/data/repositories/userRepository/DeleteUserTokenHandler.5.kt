/*
 * Resumes a delete-user request after a token refresh attempt. On success, the new token is
 * registered as the FirebaseToken singleton and a fresh delete call is built with it as a bearer
 * header. That call fails at once when the device has no network; otherwise it is handed to the
 * availability check through DeleteUserAvailabilityHandler. The new call is then stored in the
 * shared reference. When the refresh fails, its own error is dropped and the error that caused the
 * refresh is reported instead.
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

class DeleteUserTokenHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<*>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        val callback = this.callback
        val callRef = this.callRef
        // exceptionOrNull returns null for a successful result, so the failure block below is
        // skipped and the callback runs only once.
        if (result.isSuccess) {
            val currentToken = result.getOrThrow()
            try {
                // The refreshed token goes into the FirebaseToken singleton and into the bearer
                // header below.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(currentToken)
                }
                val call = this.repository.userServiceDataSource.deleteUser(
                    BearerToken(currentToken).toString()
                )
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(
                        reason = ConnectionFailure.NetworkUnavailable
                    )))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(DeleteUserAvailabilityHandler(callback, call))
                }
                // Stored after both branches, so anyone holding the shared reference reaches the
                // call built with the new token, even when it was failed for lack of network.
                callRef.element = call
            } catch (t: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        val callback1 = this.callback
        val error = this.error
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The original error is passed on, not the refresh failure.
            return callback1(Result.failure(error))
        }
    }
}
