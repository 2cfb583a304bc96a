/*
 * Serves as the continuation of a backend availability check. When the backend is reported
 * unavailable, it fails the callback at once with a BackendServerUnreachable connection error.
 * Otherwise it enqueues the prepared call, with an UpdateUserCallback wrapping the same callback
 * to interpret the response.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

class UpdateUserAvailabilityHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Call<UserDto>,
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        val callback = UpdateUserCallback(callback)
        call.enqueue(callback)
    }
}
