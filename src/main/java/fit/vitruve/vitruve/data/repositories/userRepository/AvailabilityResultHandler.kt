/*
 * Acts as the Boolean callback for an availability check: when the backend is reported unavailable
 * it fails the caller's callback with a server-unreachable connection error, otherwise it enqueues
 * the prepared user call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class AvailabilityResultHandler(
    private val callback: (Result<UserDto>) -> (Unit),
    private val call: Call<UserDto>
) : (Boolean) -> Unit {

    override operator fun invoke(available: Boolean) {
        if (!available) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            // Returning here leaves the call unsent, so this handler reports one result either
            // way.
            return
        }
        call.enqueue(UserCallback(callback))
    }
}
