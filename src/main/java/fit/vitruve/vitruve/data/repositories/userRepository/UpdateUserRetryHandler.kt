/*
 * After a token refresh for a retried user update, installs the new token as the injected
 * FirebaseToken and rebuilds the PUT users call with it. If the network check passes, it hands the
 * call to UpdateUserRetryAvailabilityHandler, which enqueues it or fails when the backend is
 * unreachable. The same call is also stored in the shared callRef. A failed refresh reports the
 * error given at construction, not the refresh's own error.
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

// The id token as the Firebase refresh hands it on, and the fields sent to PUT users.
typealias FirebaseTokenString = String
typealias UserUpdateFields = Map<String, Any?>

class UpdateUserRetryHandler(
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
        // Must come before the call is built, so anything resolving FirebaseToken afterwards sees
        // the new token.
        registerSingleton<FirebaseToken>(UpdateUserRetryTokenProvider(newToken))
        val call = repository.userServiceDataSource.updateUser(
          BearerToken(newToken).toString(),
          updatedFields = updatedFields,
        )
        NetworkUtils().let { networkUtils ->
          if (!networkUtils.isNetworkAvailable()) {
            // Offline: fails immediately, and the built call is never enqueued.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
          } else {
            getInjected<AvailabilityRepository>().isAvailable(UpdateUserRetryAvailabilityHandler(callback, call))
          }
        }
        // Keeps the holder of callRef pointing at the newest call for this retry.
        callRef.element = call
      } catch (e: Throwable) {
        // Any throw while building or dispatching the call becomes a Failure for the callback and
        // is also recorded to Crashlytics.
        callback(Result.failure(NetworkServiceError.Failure(e)))
        Firebase.crashlytics.recordException(e)
      }
    }
    result.onFailure {
      Log.e("retrofit", "Could not refresh token")
      // Reports the original error that triggered the refresh.
      callback(Result.failure(error))
    }
  }
}
