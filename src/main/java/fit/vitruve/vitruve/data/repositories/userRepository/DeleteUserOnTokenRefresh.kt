/*
 * Continues a delete-user request after a token refresh. On success it registers
 * DeleteUserRefreshedTokenProvider for FirebaseToken and builds a new delete call with the
 * refreshed bearer token. It then either reports that the device has no network or hands the call
 * to DeleteUserRetryAvailabilityHandler, which enqueues it once the backend is reachable. The
 * built call is stored in the shared callRef. A failed refresh reports the error given at
 * construction.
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

class DeleteUserOnTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<retrofit2.Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registered before the call is built, so the provider carries the same token as
                // the request.
                registerSingleton(FirebaseToken::class, DeleteUserRefreshedTokenProvider(newToken))
                val deleteUserCall = repository.userServiceDataSource.deleteUser("${BearerToken(newToken)}")
                val networkUtils = NetworkUtils()
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    availabilityRepository.isAvailable(DeleteUserRetryAvailabilityHandler(callback, deleteUserCall))
                }
                // Set even when the network is down and the call is never sent.
                callRef.element = deleteUserCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
                return
            }
        }
        // Only a failed refresh reaches this point. The refresh exception is dropped, and the
        // callback gets the stored error instead.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
            return
        }
    }
}
