package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

/**
 * Class used to handle the availability-check callback of [DefaultUserRepository.getCurrentUser].
 */
internal class RetryAvailabilityHandler(

    /** The callback that is eventually to be triggered with the user data. */
    private val callback: (Result<UserDto>) -> Unit,

    /** The data source's call. */
    private val call: Call<UserDto>

) : (Boolean) -> Unit {

    /**
     * Works like AvailabilityHandler, but RetryFetchMeCallback handles the reply. An unreachable
     * backend fails immediately without enqueuing the call.
     */
    override fun invoke(available: Boolean) {
        if (available) {
            call.enqueue(RetryFetchMeCallback(callback))
        } else {
            callback(Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
            )))
        }
    }
}
