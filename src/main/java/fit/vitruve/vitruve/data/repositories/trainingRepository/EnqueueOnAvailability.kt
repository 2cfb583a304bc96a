/*
 * Turns a backend-availability answer into one of two outcomes: an immediate
 * BackendServerUnreachable failure for the callback, or an asynchronous enqueue of the training
 * call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import retrofit2.Call

class EnqueueOnAvailability(
    val callback: TrainingResultCallback,
    val call: Call<TrainingWithSetsDto>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            // In this branch TrainingResponseCallback, not this object, later delivers the Result
            // to callback.
            call.enqueue(TrainingResponseCallback(callback))
        }
    }
}
