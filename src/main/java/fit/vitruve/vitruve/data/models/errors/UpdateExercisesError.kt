package fit.vitruve.vitruve.data.models.errors

/**
 * The message has no default and must be given, while cause defaults to null.
 */
sealed class UpdateExercisesError(
    message: String?, cause: Throwable? = null
) : Throwable(message = message, cause = cause) {
    class ExerciseNotFound : FetchExercisesError("Exercise not found")

    class NotEnoughPermissions : FetchExercisesError("Not enough permissions")

    class NoExerciseData : FetchExercisesError("No exercise input data")

    class MaxFavouritesReached : UpdateExercisesError("Max favourite reached")
}
