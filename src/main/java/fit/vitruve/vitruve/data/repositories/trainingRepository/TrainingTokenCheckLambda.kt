/*
 * Acts as the continuation of a backend availability check. If the backend is unreachable, it
 * fails the callback with BackendServerUnreachable; otherwise it enqueues the prepared call with a
 * TrainingCreationCallback, so the response reaches the same callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto

import retrofit2.Call

class TrainingTokenCheckLambda(
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val call: Call<CreatedTrainingDto>
): (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback.invoke(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(TrainingCreationCallback(callback))
        }
    }
}
