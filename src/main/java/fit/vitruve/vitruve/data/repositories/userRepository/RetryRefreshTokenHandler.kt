/*
 * Follows the same flow as the first refresh handler, for the retry path. A failed refresh reports
 * the error that triggered it. A successful one registers a RetryFirebaseTokenProvider for the new
 * token and rebuilds the fetchMe call. The call goes to a RetryAvailabilityHandler, which enqueues
 * a RetryFetchMeCallback, so a second 401 reaches the caller as Unauthorized.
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
 * Class used to handle the token-refresh callback of [DefaultUserRepository.getCurrentUser].
 */
internal class RetryRefreshTokenHandler(

    /** The callback that is eventually to be triggered with the user data. */
    private val callback: (Result<UserDto>) -> Unit,

    /** Reference to the object of the data source's call. */
    private val callRef: Ref.ObjectRef<Call<UserDto>>,

    /** The error that occurred. */
    private val error: Throwable,

    /** Reference to the outer repository. */
    private val repository: DefaultUserRepository,

    /** The access token. */
    private val token: String,

    /** The device identifier. */
    private val deviceId: String

) : (Result<String>) -> Unit {

    /**
     * The success and failure blocks are exclusive, because a successful Result carries no
     * exception.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken: String = result.getOrThrow()
            try {
                // The new token is registered before the call is built, so it is in place even
                // when the device turns out to be offline.
                registerSingleton<FirebaseToken>(RetryFirebaseTokenProvider(newToken))
                val call: Call<UserDto>
                        = repository.userServiceDataSource.fetchMe(
                    BearerToken(newToken).toString(),
                    deviceId = deviceId,
                    deviceOs = "Android"
                )
                // An offline device gets NetworkUnavailable without the availability repository
                // being asked.
                if (NetworkUtils().isNetworkAvailable()) {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    availabilityRepository.isAvailable(
                        RetryAvailabilityHandler(callback, call)
                    )
                } else {
                    val error = NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )
                    callback(Result.failure(error))
                }
                // The rebuilt call is stored in the shared reference on both the online and
                // offline paths, but not if building it threw.
                callRef.element = call
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // This uses the constructor's error, not the refresh exception, so the caller sees why
            // a refresh was needed.
            callback(Result.failure(error))
        }
    }
}
