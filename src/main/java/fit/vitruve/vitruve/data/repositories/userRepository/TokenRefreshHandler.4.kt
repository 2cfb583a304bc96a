/*
 * Resumes a user fetch once a token refresh completes. With a fresh token it registers a
 * FirebaseTokenProvider for it and builds a new fetchMe call that sends this token as the bearer.
 * It then checks the device network, asks AvailabilityRepository about the backend, and lets
 * AvailabilityHandler send the call. If the refresh failed, the error given at construction is
 * reported instead. The new call is stored in the shared callRef.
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

class TokenRefreshHandler(
    private val callback: (Result<Any>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val deviceId: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val freshToken = result.getOrThrow()
            try {
                registerSingleton(
                    FirebaseToken::class,
                    FirebaseTokenProvider(freshToken)
                )
                val retriedCall = repository.userServiceDataSource.fetchMe(
                    BearerToken(freshToken).toString(),
                    deviceId,
                    "Android"
                )
                val networkUtils = NetworkUtils()
                // Without device network the callback fails with NetworkUnavailable and no server
                // check is made, yet the new call is still stored in callRef below.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    (getInjected(AvailabilityRepository::class)).isAvailable(
                        AvailabilityHandler(callback, retriedCall)
                    )
                }
                callRef.element = retriedCall
            } catch (t: Throwable) {
                // Failures while registering, building the call or starting the check reach the
                // callback as Failure and are also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics
                    .recordException(t)
            }
        }
        // Only a failed refresh gets here, since success leaves exceptionOrNull null; the refresh
        // exception is logged, and the callback gets the stored error instead.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
