/*
 * Continues a current-user request once a token refresh finishes. On a new token it registers a
 * supplier for that token and builds a fetchMe call with it as the bearer. It sends the call only
 * if the device has a network and the availability check passes, through
 * GetCurrentUserRetryAvailabilityHandler and then UserCallback. Every outcome reaches the single
 * callback as a Result. The built call is stored in callRef so whoever shares that reference can
 * reach it, and a failed refresh reports the error given at construction instead.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class GetCurrentUserAfterTokenRefresh(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val deviceId: String
) : (Result<String>) -> Unit {

    override operator fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {
                // Hands registerSingleton a supplier bound to newToken before the request is
                // built; a throw here goes to the catch below.
                registerSingleton<FirebaseToken>(GetCurrentUserRefreshedTokenSupplier(newToken))

                // The bearer value comes from BearerToken's toString of the refreshed token, not
                // from the token field, and the platform argument is fixed.
                val call: Call<UserDto> = repository.userServiceDataSource.fetchMe(
                    BearerToken(newToken).toString(), deviceId, "Android"
                )

                // With no network the call is built but not enqueued here, and the callback gets a
                // NetworkUnavailable connection error.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val connectionError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(connectionError))
                } else {
                    val availabilityRepository: AvailabilityRepository =
                        getInjected<AvailabilityRepository>()
                    availabilityRepository.isAvailable(
                        GetCurrentUserRetryAvailabilityHandler(callback, call)
                    )
                }
                // Stored on both branches, after the availability check has been started.
                callRef.element = call
            } catch (t: Throwable) {
                // A throw from registration, call building or the availability lookup is reported
                // once as a Failure and recorded to Crashlytics, leaving callRef unchanged.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // Only a failed refresh passes this point; success was fully handled above.
        if (result.exceptionOrNull() == null) return

        Log.e("retrofit", "Could not refresh token")
        // The callback gets the error this handler was built with; the refresh's own exception is
        // not passed on.
        callback(Result.failure(this@GetCurrentUserAfterTokenRefresh.error))
    }
}
