/*
 * Bridges a backend availability check to the create-training request: a true answer enqueues the
 * prepared call with a TrainingCreateCallback wrapping the same result callback, while a false
 * answer fails at once with BackendServerUnreachable, and the call is never sent.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto

import retrofit2.Call

/**
 * Will be called when availability of the backend has been determined.
 * Finally start the actual request.
 */
class TrainingAvailabilityCallback(
    private val callback: (result: Result<CreatedTrainingDto>) -> Unit,
    private val call: Call<CreatedTrainingDto>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        when (isAvailable) {
            true -> call.enqueue(TrainingCreateCallback(callback))
            // The call is never enqueued on this branch, so the result callback receives only the
            // unreachable error.
            false -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        }
    }
}
