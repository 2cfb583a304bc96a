/*
 * Gates the finish-training request on backend reachability: given the availability answer, it
 * either reports BackendServerUnreachable through the callback or enqueues the call, whose outcome
 * FinishTrainingResponseCallback delivers.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class FinishTrainingAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(FinishTrainingResponseCallback(callback))
    }
}
