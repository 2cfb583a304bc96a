/*
 * Handles the result of a token refresh attempted after a user update failed with `error`. On
 * success, it registers the new token, rebuilds the update request with it and stores that call in
 * callRef. If the device has network, it hands the call to the availability check, which enqueues
 * it. On refresh failure, the original update error is passed to the callback, not the refresh
 * error.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class UpdateUserTokenRefreshHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, Any?>,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken: String = result.getOrThrow()
            try {
                // Registers a provider for the new token under the FirebaseToken type before the
                // request is rebuilt.
                FirebaseToken::class registerSingleton NewFirebaseTokenProvider(newToken)
                val call = repository.userServiceDataSource
                    .updateUser(
                        token = BearerToken(newToken).toString(),
                        user = updatedFields
                    )

                // Without network, the callback fails at once and the call is never enqueued,
                // though it is still stored in callRef.
                val network = NetworkUtils().isNetworkAvailable()
                if (!network) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(UpdateUserAvailabilityHandler(callback, call))
                }
                callRef.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        when {
            // A successful refresh has no exception, so this branch runs only when the refresh
            // failed.
            result.exceptionOrNull() != null -> {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(error))
            }
        }
    }
}
