/*
 * Handles the result of a forced token refresh and, on success, retries the user fetch with the
 * new token. It stores the token as the injected FirebaseToken singleton and builds a fresh
 * fetchMe call with a bearer header. It then checks the network and backend availability before
 * RetryAvailabilityCallback enqueues that call. If the refresh fails, the caller receives the
 * error that triggered the refresh rather than the refresh failure.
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

class RefreshedTokenHandler(
    private val callback: (Result<UserDto>) -> Unit,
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
                // Registered first so that code resolving FirebaseToken through injection
                // afterwards gets the new value.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }

                val call = repository.userServiceDataSource.fetchMe(
                    BearerToken(newToken).toString(),
                    deviceId,
                    "Android"
                )

                val networkUtils = NetworkUtils()

                // With no network the fresh call is never enqueued, but it is still stored in
                // callRef below.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        callback = RetryAvailabilityCallback(
                            callback = callback,
                            call = call
                        )
                    )
                }

                // callRef now points at the retried call instead of the first one.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception thrown while registering, building or dispatching the call is
                // reported as NetworkServiceError.Failure and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))

                Firebase.crashlytics.recordException(e)
            }
        }

        // This is true only when the refresh itself failed.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // Reports the original triggering error; the refresh failure is only logged.
            callback(Result.failure(error))
        }
    }
}
