/*
 * Receives the result of a backend availability check. It either fails the callback with
 * BackendServerUnreachable or enqueues the prepared create-user call, whose response
 * UserCreateCallback maps.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

internal class IsAvailableCallback(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Call<UserDto>
) : (Boolean) -> Unit {
    override operator fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            // Returning here keeps the call from being enqueued.
            return callback(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            ))
        }
        call.enqueue(UserCreateCallback(callback))
    }
}
