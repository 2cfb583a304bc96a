/*
 * Receives the backend availability answer and either fails with BackendServerUnreachable or sends
 * the prepared create-user call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto

import kotlin.Result

import retrofit2.Call

class UserAvailabilityHandler(
        private val callback: (Result<UserDto>) -> Unit,
        private val call: Call<UserDto>
    ) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
        } else {
            // Built with only the caller's callback, so a failure of this retried request is
            // reported without another token refresh.
            val callback = CreateUserCallback(callback)
            call.enqueue(callback)
        }
    }
}
