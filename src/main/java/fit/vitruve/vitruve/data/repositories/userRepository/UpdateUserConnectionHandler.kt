/*
 * Availability callback for the user-update request. If the backend is reported unreachable, the
 * caller's callback gets a BackendServerUnreachable connection error and the call is not started.
 * Otherwise the call is enqueued, and UpdateUserResponseCallback turns its outcome into the
 * callback's Result.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

class UpdateUserConnectionHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Call<UserDto?>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }
        call.enqueue(UpdateUserResponseCallback(callback))
    }
}
