/*
 * Handles the reachability answer for a create-from-template request: false reports
 * BackendServerUnreachable to the callback and true enqueues the already built call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class CreateExerciseFromTemplateAvailabilityHandler (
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
    // Retrofit runs the call in the background, and ExerciseCreateCallback maps the HTTP reply or
    // transport error into one Result for callback.
    call.enqueue(ExerciseCreateCallback(callback))
  }
}
