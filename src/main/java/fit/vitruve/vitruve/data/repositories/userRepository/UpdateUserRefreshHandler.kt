/*
 * Finishes a user update once the Firebase token refresh returns. On success it makes the new
 * token the injected FirebaseToken and builds a fresh update call with it as bearer token. The
 * call goes on to AvailabilityRepository only if the device network check passes, and it is also
 * stored in the shared callRef. If the refresh fails, or building the call throws, the callback
 * receives a failure instead.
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

class UpdateUserRefreshHandler(
  private val callback: (Result<UserDto>) -> Unit,
  private val callRef: Ref.ObjectRef<Call<UserDto>>,
  private val error: Throwable,
  private val repository: DefaultUserRepository,
  private val token: FirebaseTokenString,
  private val updatedFields: UserUpdateFields,
) : (Result<FirebaseTokenString>) -> Unit {
  override fun invoke(result: Result<FirebaseTokenString>) {
    result.onSuccess { newToken ->
      try {
        // Registered before the call is built, so later lookups of FirebaseToken return the
        // refreshed value.
        registerSingleton<FirebaseToken>(UpdateUserTokenProvider(newToken))
        val call = repository.userServiceDataSource.updateUser(
          BearerToken(newToken).toString(),
          updatedFields = updatedFields,
        )
        NetworkUtils().let { networkUtils ->
          if (!networkUtils.isNetworkAvailable()) {
            // No network: the call is built but never handed on, and the callback fails at once.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
          } else {
            getInjected<AvailabilityRepository>().isAvailable(UpdateUserAvailabilityHandler(callback, call))
          }
        }
        // Set whatever the checks decide, so the holder of callRef sees the newest call rather
        // than the one that failed.
        callRef.element = call
      } catch (e: Throwable) {
        callback(Result.failure(NetworkServiceError.Failure(e)))
        Firebase.crashlytics.recordException(e)
      }
    }
    result.onFailure {
      Log.e("retrofit", "Could not refresh token")
      // The callback gets the error that led to the refresh, not the refresh's own failure.
      callback(Result.failure(error))
    }
  }
}
