/*
 * Acts on the result of a Firebase token refresh by rebuilding the current-user request with the
 * new token. A successful refresh registers the token for injection, builds a fetchMe call, checks
 * device connectivity and then backend availability, and enqueues the call with
 * CurrentUserCallback, which produces the final Result. The built call is written into the shared
 * callRef, so other code holding the same Ref sees the retried call.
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

typealias TokenResult = (Result<String>) -> Unit

/**
 * Retries fetching the current user once a refreshed Firebase token arrives;
 * reports [error] if the token could not be refreshed.
 */
class TokenRefreshCallback(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val deviceId: String,
) : TokenResult {
    /**
     * A Result either succeeds or carries an exception, so only one of the two branches below runs
     * for any given result.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val firebaseToken = result.getOrThrow()
            try {
                // Registered before the request is built so later lookups of FirebaseToken return
                // the refreshed value.
                registerSingleton(FirebaseToken::class, RefreshedFirebaseTokenProvider(firebaseToken))
                val call = repository.userServiceDataSource.fetchMe(BearerToken(firebaseToken).toString(), deviceId, "Android")

                val networkUtils = NetworkUtils()
                val hasNetwork = networkUtils.isNetworkAvailable()
                if (hasNetwork) {
                    val availabilityRepository =
                        getInjected<AvailabilityRepository>(AvailabilityRepository::class)
                    // The request is enqueued only inside this callback once the backend reports
                    // available, so an unreachable backend fails without sending it.
                    availabilityRepository.isAvailable { available ->
                        if (!available) {
                            this.callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            return@isAvailable
                        }
                        call.enqueue(CurrentUserCallback(callback))
                    }
                } else {
                    this.callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
                // This runs whatever the network result was, so callRef holds the call even when
                // it is never enqueued.
                callRef.element = call
            } catch (error: Throwable) {
                // Any exception while registering, building or checking is reported as Failure and
                // then recorded in Crashlytics.
                this.callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        // On a failed refresh the refresh exception is only logged; the callback receives the
        // original error passed to the constructor.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
