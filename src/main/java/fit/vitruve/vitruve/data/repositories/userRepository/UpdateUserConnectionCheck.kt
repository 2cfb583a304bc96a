/*
 * Gates a prepared user-update call on the backend availability answer: when the backend is
 * unavailable the callback fails with BackendServerUnreachable and the call is never sent,
 * otherwise the call is enqueued with UpdateUserCallback delivering its result.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

class UpdateUserConnectionCheck(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Call<UserDto>
): (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(UpdateUserCallback(callback))
    }
}
