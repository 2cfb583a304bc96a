/*
 * Serves as the continuation handed to a backend availability check: an unreachable backend fails
 * the caller's callback with a connection error, and otherwise the prepared call is enqueued so
 * CreateTrainingCallback reports its outcome.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto

import retrofit2.Call

internal class AvailabilityCallback(
  private val callback: (Result<CreatedTrainingDto>) -> Unit,
  private val call: Call<CreatedTrainingDto>
) : (Boolean) -> Unit {
  override fun invoke(isAvailable: Boolean) {
    if (!isAvailable) {
      callback(
        Result.failure(
          NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
        )
      )
    } else {
      call.enqueue(CreateTrainingCallback(callback))
    }
  }
}
