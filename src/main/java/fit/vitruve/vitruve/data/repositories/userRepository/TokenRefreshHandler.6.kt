/*
 * Continues a user fetch after a token refresh attempt. On success it makes the new token the
 * registered FirebaseToken and rebuilds the fetchMe call with it. It enqueues that call only after
 * the local network and backend availability checks pass, and UserFetchCallback handles the
 * response. On refresh failure it reports the original error passed in. Results reach the caller
 * only through callback.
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
 * error is the failure reported when the refresh itself fails; callRef is a holder shared with the
 * caller that receives the rebuilt call.
 */
internal class TokenRefreshHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val deviceId: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Replaces the FirebaseToken registration with a factory bound to the new token
                // before the call is built.
                registerSingleton(FirebaseToken::class, RefreshedFirebaseTokenFactory(newToken))
                val tryCall: Call<UserDto> =
                    repository.userServiceDataSource.fetchMe(
                        BearerToken(newToken).toString(),
                        deviceId,
                        "Android"
                    )
                // The network check runs after the call is built but before it is sent; a failing
                // check reports NetworkUnavailable and the call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository =
                        getInjected(AvailabilityRepository::class)
                    // Availability answers through a lambda, so the enqueue and any
                    // backend-unreachable failure happen inside it rather than in the
                    // straight-line flow of invoke.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            return@isAvailable
                        }

                        tryCall.enqueue(UserFetchCallback(callback))
                    }
                }
                // Assigned in every branch that reaches here, including the no-network one, and
                // right after isAvailable is called rather than after enqueue, so the holder may
                // reference a call that is not yet, or never, sent.
                callRef.element = tryCall
            } catch (e: Throwable) {
                // A throw from registration, call building or the checks is reported as Failure
                // and also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // Only a failed refresh reaches this; the refresh exception is logged generically and the
        // original error is reported instead of the refresh cause.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
