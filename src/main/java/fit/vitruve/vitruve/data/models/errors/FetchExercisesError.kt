/*
 * Sealed errors for fetching exercises: missing permissions, a user who is not an athlete, or a
 * failure creating an exercise.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class FetchExercisesError(message: String, cause: Throwable? = null) : Throwable(message, cause) {
    class NotEnoughPermissions : FetchExercisesError("Not enough permissions")
    class UserMustBeAthlete : FetchExercisesError("User must be athlete")
    class ErrorCreatingExercise : FetchExercisesError("Error creating exercise")
}
