/*
 * Acts on a backend reachability check: if unreachable, reports a connection failure; if
 * reachable, sends the given current-user call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

/**
 * Sends the current user request once the backend is known to be reachable.
 */
class CurrentUserAvailabilityHandler(val callback: (Result<UserDto>) -> Unit, val call: Call<UserDto>) : (Boolean) -> Unit {
    override operator fun invoke(isAvailable: Boolean) {
        // When reachable, the call is enqueued with a CurrentUserCallback that has no repository
        // or call ref, so its failures never start a token refresh.
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else call.enqueue(CurrentUserCallback(callback))
    }
}
