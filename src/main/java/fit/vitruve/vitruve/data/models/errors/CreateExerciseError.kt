/*
 * Sealed errors for creating an exercise, covering the custom exercise limit, missing fields, and
 * caps on tags and favorites.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class CreateExerciseError(message: String, cause: Throwable? = null) : Throwable(message, cause){
    /**
     * Unlike its object siblings, this case is a class, so each throw creates a new instance.
     */
    @Suppress("ktlint:standard:class-naming")
    class LimitReachedExercise: CreateExerciseError("Custom exercises limit reached")
    object MissingMandatoryFields: CreateExerciseError("Missing mandatory fields")
    object MaxCustomTagsForUser: CreateExerciseError("Max custom tags for user")
    object MaxFavoritesCount: CreateExerciseError("Max favorites for user")

}
