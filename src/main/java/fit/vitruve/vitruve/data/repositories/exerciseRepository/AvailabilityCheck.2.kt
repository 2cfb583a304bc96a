/*
 * Gates an exercise request on backend availability: when told the backend is unavailable it
 * reports BackendServerUnreachable to the callback without sending anything, otherwise it enqueues
 * the call asynchronously and lets ExerciseResponseCallback deliver the result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class AvailabilityCheck(
  private val callback: (Result<ExerciseDto>) -> Unit,
  private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {
  override fun invoke(available: Boolean) {
    if (!available) {
      callback(
        Result.failure(
          NetworkServiceError.ConnectionError(error = ConnectionFailure.BackendServerUnreachable)
        )
      )
      return
    }

    call.enqueue(ExerciseResponseCallback(callback))
  }
}
