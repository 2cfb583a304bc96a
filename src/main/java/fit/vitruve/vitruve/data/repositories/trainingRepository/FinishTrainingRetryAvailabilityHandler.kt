/*
 * Applies the same reachability gate to the retry path: if the backend is unreachable, the
 * callback gets BackendServerUnreachable; otherwise the call is enqueued with
 * FinishTrainingRetryResponseCallback, which reports the outcome.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class FinishTrainingRetryAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(FinishTrainingRetryResponseCallback(callback))
        }
    }
}
