/*
 * Gates a prepared finish-training call on a server availability answer. When the server is
 * reported down, the callback gets a BackendServerUnreachable failure and the call is never sent;
 * otherwise the call is enqueued with FinishTrainingCallback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class FinishTrainingAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {

    override fun invoke(isServerAvailable: Boolean) {
        return if (!isServerAvailable) return callback(
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                )
            )
        ) else call.enqueue(FinishTrainingCallback(callback))
    }
}
