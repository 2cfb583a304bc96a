/*
 * Decides, once backend availability is known, whether the prepared delete-user call is sent;
 * otherwise it reports a server-unreachable failure.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * Handles the request respond on delete user.
 *
 * Fail on no availability
 */
internal class DeleteUserAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            // Returning here keeps the call from being enqueued, so an unavailable backend never
            // sends the request.
            return callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
        }

        call.enqueue(DeleteUserCallback(callback))
    }
}
