/*
 * Turns a backend availability answer into either an immediate BackendServerUnreachable failure
 * for the callback or an enqueued training request whose result TrainingResponseCallback delivers.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto

import retrofit2.Call

class AvailabilityCheckCallback(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val call: Call<TrainingWithSetsDto>,
) :
    ((Boolean) -> Unit) {
    override operator fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            // Returning here keeps the request from being sent once the backend is reported
            // unreachable.
            return
        }

        call.enqueue(TrainingResponseCallback(callback))

    }
}
