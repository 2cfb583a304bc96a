/*
 * Continues a training-list request once backend availability is known: when unreachable it
 * reports a connection failure to the callback, otherwise it enqueues the prepared call with a
 * response handler that maps the outcome.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import retrofit2.Call

internal class TrainingsRetryAvailabilityLambda(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val trainingCall: Call<List<TrainingDto>>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        trainingCall.enqueue(TrainingsRetryResponseCallback(callback))
    }
}
