/*
 * Sends the prepared user-creation call only when the backend availability check reports true,
 * through UserCreateCallback. Otherwise it reports a BackendServerUnreachable connection failure
 * to the caller without making any request.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto

import retrofit2.Call

class UserCreateAvailabilityCallback(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Call<UserDto>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            call.enqueue(UserCreateCallback(callback))
        } else {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
    }
}
