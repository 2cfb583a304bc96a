package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Handles the result of a token refresh during the user migration request.
 *
 * This class is responsible for:
 * - Registering the refreshed Firebase token in the dependency container
 * - Retrying the migration request when the refresh succeeded
 * - Propagating the original error when the token refresh fails
 */
internal class TokenRefreshHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val callbackRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String
) : (Result<String>) -> Unit {

    /**
     * Processes the token refresh result and retries the original request if successful.
     *
     * @param result The result of the token refresh operation
     */
    override fun invoke(result: Result<String>) {
        // Result is either success or failure, so exactly one of this block and the block at line
        // 86 runs.
        if (result.isSuccess) {
            val tokenValue = result.getOrThrow()
            try {
                // Registered before the retry is built, so later FirebaseToken lookups return the
                // refreshed value.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(tokenValue))

                // The call is created before the reachability checks, so it ends up in callbackRef
                // even when it is never enqueued.
                val call = repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
                    BearerToken(tokenValue).toString(),
                    mapOf("uid" to uid)
                )

                val networkUtils = NetworkUtils()
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The enqueue happens inside this callback, so callbackRef may be set before
                    // the request is sent.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                                )
                            )
                            // Skips the enqueue; the callback has already received the unreachable
                            // failure.
                            return@isAvailable
                        }

                        call.enqueue(TokenRetryResponseCallback(callback))

                    }
                }

                callbackRef.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // Passes on the original request error, not the refresh failure, so the caller sees
            // why the first attempt failed.
            callback(Result.failure(error))
        }
    }
}
