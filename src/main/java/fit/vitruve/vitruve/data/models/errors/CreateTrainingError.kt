/*
 * Sealed errors for creating a training, covering field validation, permissions, missing or
 * deleted parent exercises and subscription checks.
 */
package fit.vitruve.vitruve.data.models.errors

/**
 * The cause defaults to null and no case passes one, so each case carries only its fixed message.
 */
sealed class CreateTrainingError(message: String, cause: Throwable? = null) : Throwable(message, cause) {
    object MissingMandatoryFields : CreateTrainingError("Missing mandatory fields")
    /**
     * The specific problem goes in details, while the Throwable message stays the fixed text.
     */
    class InvalidFieldFormat(val details: String) : CreateTrainingError("Invalid field format")
    object NotEnoughPermissions : CreateTrainingError("Not enough permissions")
    object ExerciseNotFound : CreateTrainingError("Exercise not found!")
    object ParentExerciseDeleted : CreateTrainingError("Parent exercise deleted")
    object ParentExerciseNotFound : CreateTrainingError("Parent exercise not found")
    object NoValidSubscriptionDateFound : CreateTrainingError("No valid subscription date found")
    object ParentExerciseOrganizationSubscriptionExpired : CreateTrainingError("Parent exercise organization subscription expired")
}
