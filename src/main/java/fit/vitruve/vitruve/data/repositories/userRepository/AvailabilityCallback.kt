/*
 * Continues the first user fetch once a backend availability check reports back. A true result
 * hands the prepared call on, while false builds a connection failure and routes it by error type.
 * Unauthorized errors and InvalidResponse with 401 or 5xx start a forced token refresh, whose
 * outcome RefreshedTokenHandler handles by retrying the fetch. Every other error goes straight to
 * the caller's callback. The same callback, callRef, repository, token and deviceId are passed
 * unchanged to whichever callback runs next.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Backend-availability step of the first fetch attempt. When available, the call goes to
 * CurrentUserCallback together with callRef, repository, token and deviceId.
 */
class AvailabilityCallback(
    private val call: Call<UserDto>,
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val deviceId: String
) : (Boolean) -> Unit {
    /**
     * invoke runs when the availability check completes; each path either hands work to another
     * callback or calls callback with a failure.
     */
    override fun invoke(available: Boolean) {
        if (!available) {
            // The failure wraps ConnectionError with BackendServerUnreachable, which matches none
            // of the refresh cases below, so the else branch passes it to callback.
            val result = Result.failure<UserDto>(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
            if (result.isSuccess) {
                callback(result)
            }

            val error = result.exceptionOrNull()

            if (error != null) {
                // Unauthorized, and InvalidResponse with 401 or 5xx, force a token refresh.
                // RefreshedTokenHandler receives the triggering error along with the same callback,
                // callRef, token and deviceId.
                when (error) {
                    is AuthenticationError.Unauthorized -> {
                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            force = true,
                            callback = RefreshedTokenHandler(
                                callback = callback,
                                callRef = callRef,
                                error = error,
                                repository = repository,
                                token = token,
                                deviceId = deviceId
                            )
                        )
                    }
                    is NetworkServiceError.InvalidResponse -> {
                        // Example: InvalidResponse with httpCode 503 triggers a refresh, while
                        // httpCode 404 goes to the direct failure below.
                        if (error.httpCode == 401 || error.httpCode in 500..599) {
                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                force = true,
                                callback = RefreshedTokenHandler(
                                    callback = callback,
                                    callRef = callRef,
                                    error = error,
                                    repository = repository,
                                    token = token,
                                    deviceId = deviceId
                                )
                            )
                        } else {
                            callback(Result.failure(error))
                        }
                    }
                    else -> {
                        callback(Result.failure(error))
                    }
                }
            }

            // Returning here stops the unavailable path from also enqueueing the call.
            return
        }

        call.enqueue(
            CurrentUserCallback(
                callback = callback,
                callRef = callRef,
                repository = repository,
                token = token,
                deviceId = deviceId
            )
        )
    }
}
