/*
 * Receives the backend availability answer for a prepared delete-user call. When unavailable, it
 * reports BackendServerUnreachable and never sends the call. Otherwise it enqueues the call with a
 * DeleteUserRetryResponseCallback that forwards the outcome to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class DeleteUserRetryAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }
        call.enqueue(DeleteUserRetryResponseCallback(callback = callback))
    }
}
