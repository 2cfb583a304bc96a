/*
 * Bridges an availability check to the finish-training request: it is invoked with the
 * reachability result and either fails the callback or passes the call to FinishTrainingCallback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import kotlin.Result
import retrofit2.Call

// Enqueues the call only when the backend reports itself reachable.
class AvailabilityCheckHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            // An unreachable backend fails at once and the call is never enqueued.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(FinishTrainingCallback(callback))
    }
}
