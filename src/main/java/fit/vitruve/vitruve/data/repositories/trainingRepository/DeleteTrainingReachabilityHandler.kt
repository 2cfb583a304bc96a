/*
 * Reacts to a backend reachability result for a prepared delete-training call. If the backend is
 * unreachable it reports a BackendServerUnreachable connection error; otherwise it enqueues the
 * call with DeleteTrainingResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class DeleteTrainingReachabilityHandler(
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
            // Returning here keeps the call from being enqueued, so an unreachable backend yields
            // only this failure.
            return
        }
        call.enqueue(DeleteTrainingResponseCallback(callback))
    }
}
