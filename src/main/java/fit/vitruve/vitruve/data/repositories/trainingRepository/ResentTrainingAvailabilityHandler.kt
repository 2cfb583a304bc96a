/*
 * Gates the resent training request on a backend availability answer: false fails at once with
 * BackendServerUnreachable, and true enqueues the call with a ResentTrainingResponseCallback that
 * reports to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto

import retrofit2.Call

class ResentTrainingAvailabilityHandler(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val call: Call<TrainingWithSetsDto>
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        when {
            !isAvailable -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            else -> call.enqueue(ResentTrainingResponseCallback(callback))
        }
    }
}
