/*
 * Routes a create-training call by the backend availability result: if the backend is unreachable
 * it reports a connection failure, otherwise it sends the call through CreateTrainingCallback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto

import retrofit2.Call

class AvailabilityCheckCallback(
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val call: Call<CreatedTrainingDto>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        // The call is not enqueued in this branch, so this failure is the only result the caller
        // gets.
        if (!available)
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        else
            call.enqueue(CreateTrainingCallback(callback))
    }
}
