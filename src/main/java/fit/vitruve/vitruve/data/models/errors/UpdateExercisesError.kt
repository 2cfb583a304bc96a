/*
 * Sealed throwable types for rejected exercise updates; each case sets only its message and leaves
 * cause null, so callers tell them apart by type.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class UpdateExercisesError(
    message: String?, cause: Throwable? = null
) : Throwable(message = message, cause = cause) {
    class ExerciseNotFound : UpdateExercisesError("Exercise not found")

    class NotEnoughPermissions : UpdateExercisesError("Not enough permissions")

    class NoExerciseData : UpdateExercisesError("No exercise input data")

    class MaxFavouritesReached : UpdateExercisesError("Max favourite reached")
}
