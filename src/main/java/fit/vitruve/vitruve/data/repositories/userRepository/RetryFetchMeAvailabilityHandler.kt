/*
 * Handles the availability answer on the retry path after a token refresh: an unreachable backend
 * fails the callback, otherwise the retried fetch is sent and UserFetchCallback turns its reply
 * into a result.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

class RetryFetchMeAvailabilityHandler(
    private val callback: (Result<Any>) -> Unit,
    private val call: Call<UserDto>
) : (Boolean) -> Unit{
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
            // A callback taking Result<Any> also fits where UserFetchCallback expects a
            // Result<UserDto> consumer.
            call.enqueue(
                UserFetchCallback(
                    callback
                )
            )
        }
    }
}
