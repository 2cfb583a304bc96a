package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto

import kotlin.Result

import retrofit2.Call

/**
 * Handler for training availability
 *
 * @property callback The callback to be invoked
 * @property call The call to be executed
 *
 * @constructor Create [TrainingAvailabilityHandler]
 */
class TrainingAvailabilityHandler(
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val call: Call<CreatedTrainingDto>,
) : (Boolean) -> Unit {
    /**
     * Reports the backend's availability. The create call runs only when the backend is available;
     * otherwise it is never enqueued, and the callback gets BackendServerUnreachable.
     */
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable),
                ),
            )
        } else {
            call.enqueue(CreateTrainingCallback(callback))
        }
    }
}
