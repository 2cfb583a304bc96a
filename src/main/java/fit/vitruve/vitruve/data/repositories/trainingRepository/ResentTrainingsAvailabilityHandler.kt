/*
 * Acts as the callback for a backend availability check. When the backend is unreachable it fails
 * callback with BackendServerUnreachable and never sends the call. Otherwise it enqueues call with
 * a TrainingsResponseCallback that hands the result to callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import retrofit2.Call

class ResentTrainingsAvailabilityHandler(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val call: Call<List<TrainingDto>>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(TrainingsResponseCallback(callback = callback))
        }
    }
}
