/*
 * Handles the result of a backend reachability check: an unreachable backend fails the delete-user
 * request, and otherwise the request is sent.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class AvailabilityCheck(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {

    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            // DeleteUserCallback is built with only the callback, so it reports this attempt's
            // failure directly, with no further token refresh or retry.
            call.enqueue(DeleteUserCallback(callback))
        }
    }
}
