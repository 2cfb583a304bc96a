/*
 * Takes a yes/no backend availability answer and either reports an unreachable server to the
 * callback or sends the held trainings call asynchronously, leaving TrainingsResponseCallback to
 * turn the response into a Result.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import retrofit2.Call

class AvailabilityResultHandler(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val enqueueCall: Call<List<TrainingDto>>,
) : Function1<Boolean, Unit> {
    override fun invoke(isAvailable: Boolean) {
        // When the backend is unavailable the call is never enqueued, so this single failure is
        // the only result the callback receives.
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            enqueueCall.enqueue(
                TrainingsResponseCallback(callback = callback)
            )
        }
    }
}
