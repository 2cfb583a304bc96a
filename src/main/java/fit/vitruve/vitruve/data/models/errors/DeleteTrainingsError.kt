/*
 * Sealed error for deleting trainings, which currently has a single missing-fields case.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class DeleteTrainingsError(message: String, cause: Throwable? = null) : Throwable(message, cause) {
    object MissingMandatoryFields : DeleteTrainingsError("Missing mandatory fields")
}
