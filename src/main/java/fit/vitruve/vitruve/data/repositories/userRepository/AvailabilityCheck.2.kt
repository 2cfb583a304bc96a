/*
 * Gates an update-user request on the backend availability result: when it is unavailable the
 * callback gets a BackendServerUnreachable connection error, otherwise the call is enqueued and
 * UpdateUserCallback delivers its result.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto

import retrofit2.Call

class AvailabilityCheck(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Call<UserDto>
): (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }

        call.enqueue(UpdateUserCallback(callback))
    }
}
