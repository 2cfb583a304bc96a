/*
 * Handles the answer of a backend availability check by failing the caller's callback at once or
 * by enqueuing the prepared create-training call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto

import kotlin.Result

import retrofit2.Call

class AvailabilityCallback (
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val thisVitruveEnqueue: Call<CreatedTrainingDto>
): (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        // No request is sent when the backend is unreachable, and the callback gets a connection
        // error instead.
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            thisVitruveEnqueue.enqueue(CreateTrainingCallback(callback))
        }
    }


}
