/*
 * Reacts to a server availability check for a prepared user fetch, failing the callback with
 * BackendServerUnreachable when the backend is down and otherwise sending the call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

class AvailabilityHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Call<UserDto>
) : (Boolean) -> Unit {
    override fun invoke(isServerAvailable: Boolean) {
        if (!isServerAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            // The call is enqueued only after a positive check, so an unreachable server never
            // receives the request; UserFetchCallback turns the reply into a result for callback.
            call.enqueue(UserFetchCallback(callback))
        }
    }
}
