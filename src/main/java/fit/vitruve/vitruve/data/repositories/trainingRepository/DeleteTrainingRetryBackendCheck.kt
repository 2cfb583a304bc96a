/*
 * Runs after a backend availability check for a retried deletion: when the backend is unavailable
 * the callback gets BackendServerUnreachable and the call is not sent, otherwise it is enqueued
 * with DeleteTrainingRetryCallback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

private class DeleteTrainingRetryBackendCheck(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(DeleteTrainingRetryCallback(callback))
    }
}
