/*
 * Sends a prepared training call only if the backend is available. If it is not, the caller gets
 * BackendServerUnreachable and nothing is sent; if it is, the call is enqueued and
 * TrainingCallback maps the response into the caller's Result.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import retrofit2.Call

class TrainingAvailabilityCallback(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val call: Call<TrainingWithSetsDto>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {

        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(TrainingCallback(callback))
    }
}
