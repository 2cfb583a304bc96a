/*
 * Gates a prepared retry of the finish-training call on a server availability answer. An
 * unavailable server yields a BackendServerUnreachable failure without sending the call; otherwise
 * FinishTrainingRetryCallback receives its outcome.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class FinishTrainingRetryAvailabilityHandler(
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
        ) else call.enqueue(FinishTrainingRetryCallback(callback))
    }
}
