/*
 * Handles the result of refreshing the token after a user update failed. On success it passes a
 * FirebaseToken for the new token to registerSingleton and builds a fresh update call that sends
 * the new token as a bearer token. That call first passes a device network check, and then goes to
 * AvailabilityRepository through UpdateUserConnectionCheck. The new call is stored in ref, and if
 * the refresh fails the callback receives the original error, not the refresh error.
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

class UpdateUserTokenRefresh(
    private val callback: (Result<UserDto>) -> Unit,
    private val ref: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, *>
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton<FirebaseToken> { FirebaseToken(newToken) }
                val call = repository.userServiceDataSource.updateUser(token = BearerToken(newToken).toString(), updatedFields = updatedFields)
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(UpdateUserConnectionCheck(callback, call))
                }
                // The call is stored after it has been handed off, which happens even when the
                // network check failed and the call was never sent.
                ref.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
