package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto

import retrofit2.Call

/**
 * Handles the backend availability check by verifying it can be reached
 *
 * @param callback The callback function to be called with the result
 * @param call The [Call] object representing the request to be executed if the backend is available
 *
 * @param available A boolean indicating whether the backend is available or not
 *
 * If the backend is available, the call will be executed, otherwise a [Failure] result will be returned
 */

internal class AvailabilityCheckHandler(private val callback: (Result<CreatedTrainingDto>) -> Unit,
private val call: Call<CreatedTrainingDto>,
) : (Boolean) -> Unit {
    /**
     * Runs the request only when the backend is reachable, and the response is then handled by
     * CreateTrainingCallback. Otherwise the call is never executed and BackendServerUnreachable is
     * reported.
     */
    override fun invoke(available: Boolean) {
        if (available) {
            call.enqueue(CreateTrainingCallback(callback))
        }
        else callback(
            Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            )
        )
    }
}
