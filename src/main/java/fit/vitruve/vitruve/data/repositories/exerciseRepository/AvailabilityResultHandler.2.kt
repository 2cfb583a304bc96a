/*
 * Acts on the backend reachability answer for a prepared exercise request: false becomes a
 * BackendServerUnreachable failure, true sends the call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class AvailabilityResultHandler (
  private val callback: (Result<ExerciseDto>) -> Unit,
  private val call: Call<ExerciseDto>
): (Boolean) -> Unit {
  override fun invoke(isAvailable: Boolean) {
    if (!isAvailable) {
      callback(
        Result.failure(
          NetworkServiceError.ConnectionError(
            ConnectionFailure.BackendServerUnreachable
          )
        )
      )
      return
    }
    // Enqueue is asynchronous, so the outcome reaches callback later through
    // ExerciseCreateCallbackAlt, not from this method.
    call.enqueue(ExerciseCreateCallbackAlt(callback))
  }
}
