/*
 * Continues the current-user flow after a token refresh. On success it stores the new token as the
 * injected FirebaseToken, builds a fresh fetchMe call, checks the network and then backend
 * availability, and records the new call in callRef. On failure it reports the stored error.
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

/**
 * Retries the current user request after the Firebase token has been refreshed,
 * or reports the original [error] if the refresh failed.
 */
class TokenRefreshHandler(
	val callback: (Result<UserDto>) -> Unit,
	private val callRef: Ref.ObjectRef<Call<UserDto>?>,
	private val error: Throwable,
	private val repository: DefaultUserRepository,
	private val token: String,
	private val deviceId: String
) :
	(Result<String>) -> Unit {
	override operator fun invoke(result: Result<String>) {
		if (result.isSuccess) {
			try {
				val accessToken = result.getOrThrow()
				// Registered before the call is built, so later lookups of FirebaseToken return
				// the refreshed value.
				registerSingleton(FirebaseToken::class) { FirebaseToken(accessToken) }
				val callThis =
					repository.userServiceDataSource.fetchMe(BearerToken(accessToken).toString(), deviceId, "Android")
				if (!NetworkUtils().isNetworkAvailable()) {
					callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
				} else {
					// CurrentUserAvailabilityHandler enqueues the call with a CurrentUserCallback
					// that has no repository or callRef, so a second failure cannot start another
					// refresh.
					getInjected(AvailabilityRepository::class).isAvailable(
						CurrentUserAvailabilityHandler(
							callback,
							callThis
						)
					)
				}
				// Stored even when the network was unavailable, so holders of callRef see the
				// newest call.
				callRef.element = callThis
			} catch (t: Throwable) {
				// Any exception while registering the token or building the call becomes a generic
				// Failure and is also recorded.
				callback(Result.failure(NetworkServiceError.Failure(t)))
				Firebase.crashlytics.recordException(t)
			}
		}
		// This is a separate check, but a Result is either success or failure, so only one branch
		// runs.
		if (result.isFailure) {
			Log.e("retrofit", "Could not refresh token")
			callback(Result.failure(error))
		}
	}

}
