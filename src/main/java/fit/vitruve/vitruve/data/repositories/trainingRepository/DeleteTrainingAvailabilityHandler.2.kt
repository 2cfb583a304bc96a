/*
 * Gates a delete-training call on a backend availability check. When the backend is unavailable it
 * reports a connection failure; otherwise it enqueues the call with a response callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class DeleteTrainingAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        // Returns early, so the call is never enqueued when the backend is unreachable.
        if (!available) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(DeleteTrainingResponseCallback(callback))
    }
}
