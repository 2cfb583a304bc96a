/*
 * Continues a user fetch after a token refresh has finished. On success it registers a provider
 * for the new token and builds a retried fetchMe call that uses this token as the bearer. It then
 * checks the device network and the backend, and leaves sending the call to
 * RetryFetchMeAvailabilityHandler. A failed refresh reports the error passed in at construction
 * instead. The retried call is written into the shared callRef.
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

class GetCurrentUserAfterTokenRefresh(
    private val callback: (Result<Any>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val deviceId: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton(
                    FirebaseToken::class,
                    RetryFetchMeTokenProvider(newToken)
                )
                val retriedCall = repository.userServiceDataSource
                    .fetchMe(
                        BearerToken(newToken).toString(),
                        deviceId,
                        "Android"
                    )
                val networkUtils = NetworkUtils()
                // With no device network the callback fails with NetworkUnavailable and the server
                // check is skipped; the retried call is still stored in callRef afterwards.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    (getInjected(AvailabilityRepository::class))
                        .isAvailable(
                            RetryFetchMeAvailabilityHandler(callback, retriedCall)
                        )
                }
                callRef.element = retriedCall
            } catch (t: Throwable) {
                // Any exception thrown while registering, building or checking is reported to the
                // callback as Failure and also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // Runs only for a failed refresh, because a successful result makes exceptionOrNull null.
        // The refresh exception itself is only logged; the callback receives the constructor's
        // error.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
