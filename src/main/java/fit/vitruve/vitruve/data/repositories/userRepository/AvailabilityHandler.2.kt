package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

/**
 * Class used to handle the availability-check callback of [DefaultUserRepository.getCurrentUser].
 */
internal class AvailabilityHandler(

    /** The callback that is eventually to be triggered with the user data. */
    private val callback: (Result<UserDto>) -> Unit,

    /** The data source's call. */
    private val call: Call<UserDto>

) : (Boolean) -> Unit {

    /**
     * Runs once the backend availability check answers. Only a reachable backend gets the request
     * enqueued; otherwise the callback fails at once and nothing is sent.
     */
    override fun invoke(available: Boolean) {
        if (available) {
            call.enqueue(newFetchMeCallback(callback))
        } else {
            callback(Result.failure(NetworkServiceError.ConnectionError(
                connectionFailure = ConnectionFailure.BackendServerUnreachable
            )))
        }
    }
}
