/*
 * Last availability check of the retry. An unreachable backend ends with a
 * BackendServerUnreachable failure; otherwise the call is enqueued with RetryUserResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

class RetryAvailabilityCallback(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Call<UserDto>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))

            return
        }

        // RetryUserResponseCallback reports every outcome, including another 401, directly to
        // callback, so no further token refresh starts from here.
        call.enqueue(RetryUserResponseCallback(callback = callback))
    }
}
