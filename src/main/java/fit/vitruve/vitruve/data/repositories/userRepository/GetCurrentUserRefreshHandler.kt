/*
 * Resumes a fetch-current-user request after a token refresh attempt. On success, the new token
 * replaces the FirebaseToken singleton and a new fetchMe call is built with it. That call fails at
 * once without network; otherwise it goes through the availability check and, if the backend is
 * reachable, GetCurrentUserConnectionHandler enqueues it. The call is then stored in the shared
 * reference. When the refresh fails, the error that prompted it is reported rather than the
 * refresh error.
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

class GetCurrentUserRefreshHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<*>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val deviceId: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        val callback = this.callback
        val callRef = this.callRef
        // For a successful result exceptionOrNull is null, so the failure block at the end does
        // nothing and the callback is invoked once.
        if (result.isSuccess) {
            val refreshedToken = result.getOrThrow()
            try {
                // Both the singleton and the bearer header get the refreshed token.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(refreshedToken)
                }
                // The retry sends the same device id and the fixed "Android" argument, with the
                // refreshed token as the bearer header.
                val call = this.repository.userServiceDataSource.fetchMe(
                    BearerToken(refreshedToken).toString(),
                    deviceId = this.deviceId,
                    "Android"
                )
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        GetCurrentUserConnectionHandler(callback, call)
                    )
                }
                // Set after both branches, so the shared reference holds the new call even when it
                // was failed for lack of network.
                callRef.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        val callback1 = this.callback
        val error = this.error
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the error that led to the refresh, not the reason the refresh
            // failed.
            return callback1(Result.failure(error))
        }
    }
}
