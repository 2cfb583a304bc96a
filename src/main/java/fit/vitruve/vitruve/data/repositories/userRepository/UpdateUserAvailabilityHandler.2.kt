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
 * Receives the result of the backend availability check that precedes the user update request.
 *
 * ### Flow
 * 1. If the backend is available, enqueues the provided [Call] for asynchronous execution.
 * 2. If it is unavailable, reports a [NetworkServiceError.ConnectionError] with
 *    [ConnectionFailure.BackendServerUnreachable].
 * 3. An [AuthenticationError.Unauthorized] error, or a [NetworkServiceError.InvalidResponse]
 *    with a 401 or 5xx code, triggers a token refresh instead.
 *
 * @property call The [Call] object representing the user update request.
 * @property callback A lambda that receives a [Result] containing the updated [UserDto] on
 *           success or an error on failure.
 * @property callRef A mutable reference that holds the current [Call] instance.
 * @property repository The [DefaultUserRepository] that issues the request.
 * @property token The current session token used for authorization.
 * @property updatedFields A map of the fields and their updated values.
 *
 * @see DefaultUserRepository
 */
class UpdateUserAvailabilityHandler(
    private val call: Call<UserDto>,
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, Any>
) : (Boolean) -> Unit {

    /**
     * Runs once with the result of the backend check. When it is false, the callback gets a
     * failure and the prepared call is never enqueued.
     */
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val result = Result.failure<UserDto>(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            )
            result.onSuccess { callback(Result.success(it)) }
            val error = result.exceptionOrNull()
            if (error != null) {
                // Only an expired session or a 401/5xx invalid response leads to a token refresh
                val shouldRefreshToken = error is AuthenticationError.Unauthorized ||
                    (error is NetworkServiceError.InvalidResponse &&
                        (error.httpCode == 401 || error.httpCode in 500..599))
                // Errors that cannot be fixed by a new token go straight to the caller, with no
                // refresh attempt.
                if (!shouldRefreshToken) {
                    callback(Result.failure(error))
                    return
                }
                // The retry handler gets the same token, fields and callRef, so it can rebuild the
                // identical request and keep cancellation pointed at it.
                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                    true,
                    UpdateUserTokenHandler(callback, callRef, error, repository, token, updatedFields)
                )
            }
            return
        }

        // UpdateUserCallback gets the data needed to start its own token refresh if the response
        // warrants one.
        call.enqueue(UpdateUserCallback(callback, callRef, repository, token, updatedFields))
    }
}
