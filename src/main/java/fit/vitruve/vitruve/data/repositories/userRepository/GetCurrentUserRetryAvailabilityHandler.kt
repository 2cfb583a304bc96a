/*
 * Receives the availability answer for a retried current-user call: an unreachable backend fails
 * the callback with a connection error, while an available one enqueues the call so UserCallback
 * reports its outcome.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class GetCurrentUserRetryAvailabilityHandler(
    private val callback: (Result<UserDto>) -> (Unit),
    private val call: Call<UserDto>
) : (Boolean) -> Unit {

    override operator fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }
        // Reached only when available, so the call is sent at most once from here.
        call.enqueue(UserCallback(callback))
    }
}
