/*
 * Gates a fetch-current-user call on backend reachability: when the server cannot be reached, the
 * callback gets BackendServerUnreachable; otherwise the call is enqueued and
 * GetCurrentUserCallback maps its response.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

class GetCurrentUserConnectionHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Call<UserDto>
) : (Boolean) -> Unit {
    override fun invoke(canConnect: Boolean) {
        if (!canConnect) {
            return callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable
            )))
        }
        this.call.enqueue(GetCurrentUserCallback(callback))
    }
}
