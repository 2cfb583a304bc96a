/*
 * Decides, once backend availability is known, whether the prepared create-user call is sent. When
 * the backend is available, the call is enqueued with CreateUserCallback, which receives the
 * shared call reference, the repository, the token and the new user. When it is not, an error
 * result is built and routed. Authentication-type errors would start a forced token refresh
 * through the injected Firebase authentication data source, and any other error goes to the
 * caller's callback.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.NewVitruveUserDto
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * A callback that enqueues a call to create a user if the given parameter is true, otherwise reports the backend as unreachable
 */
internal class CreateUserEnqueueCallback(
    private val call: Call<UserDto>,
    private val callback: (result: Result<UserDto>) -> Unit,
    private val ref: Ref.ObjectRef<Call<UserDto>?>,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto,
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val result = Result.failure<UserDto>(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            )

            if (result.isSuccess) {
                callback(result)
            }

            // Unauthorized, or an InvalidResponse with 401 or 5xx, triggers a token refresh
            // through CreateUserAfterTokenRefresh. Any other error goes straight to the callback.
            result.exceptionOrNull()?.let { error ->
                when {
                    error is AuthenticationError.Unauthorized ||
                        (error is NetworkServiceError.InvalidResponse &&
                            (error.httpCode == 401 || error.httpCode in 500..599)) -> {
                        // Refresh token
                        val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                        // The refresh result goes to CreateUserAfterTokenRefresh, which is given
                        // the triggering error plus the same reference, repository, token and user
                        // as this callback.
                        dataSource.refreshToken(
                            true,
                            callback = CreateUserAfterTokenRefresh(
                                callback = callback,
                                callRef = ref,
                                error = error,
                                repository = repository,
                                token = token,
                                user = user,
                            )
                        )
                    }

                    else -> {
                        // The BackendServerUnreachable error built above lands in this branch
                        // because it is a ConnectionError, not Unauthorized or InvalidResponse, so
                        // the caller receives it unchanged.
                        callback(Result.failure(error))
                    }
                }
            }

            return
        }

        // This is only reached when the backend is available; the caller's callback is not invoked
        // here and is left to CreateUserCallback.
        call.enqueue(
            CreateUserCallback(
                callback = callback,
                callRef = ref,
                repository = repository,
                token = token,
                user = user,
            )
        )
    }
}
