/*
 * Collects per-exercise mapping failures, pairing each error with the ExerciseDto that produced it
 * so that the failing input stays traceable.
 */
package fit.vitruve.vitruve.domain.models.errors

import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

sealed class VitruveUserExercisesMapperError(
    message: String?,
    cause: Throwable?
) : Throwable(message, cause) {
  class Errors(
      val errors: List<Pair<VitruveUserExerciseMapperError, ExerciseDto>>
  ) : VitruveUserExercisesMapperError("Exercises mapping errors", null)
}
