/*
 * Acts on the backend reachability result. If the backend is unreachable, it reports
 * BackendServerUnreachable without sending the call; otherwise it enqueues the call, and
 * UpdateTrainingSetsCallback reports the outcome to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class UpdateTrainingSetsAvailabilityCheck(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(UpdateTrainingSetsCallback(callback))
    }
}
