/*
 * Gates the finish-training request on backend availability: when invoked with the availability
 * flag, it either reports BackendServerUnreachable to the callback without sending anything, or
 * enqueues the call so FinishTrainingResponseCallback delivers the result.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import kotlin.Result

import retrofit2.Call

class FinishTrainingAvailabilityListener(private val callback: (Result<Unit>) -> Unit, private val call: Call<Unit>):
    (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        // The call is only enqueued once the backend is known to be reachable.
        call.enqueue(FinishTrainingResponseCallback(callback))
    }
}
