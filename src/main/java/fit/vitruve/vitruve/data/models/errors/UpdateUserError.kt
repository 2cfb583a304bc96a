/*
 * Sealed throwable types for why a user update was rejected, from empty or incomplete input
 * through per-field validation to permission checks; each case sets its message and leaves cause
 * null.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class UpdateUserError(
    message: String?, cause: Throwable? = null
) : Throwable(message = message, cause = cause) {

    class NoUpdateData : UpdateUserError("No value needs to be updated")

    class MissingMandatoryFields : UpdateUserError("Missing mandatory fields")

    class MandatoryFieldsCannotBeNull : UpdateUserError("Mandatory fields cannot be null")

    class InvalidSportsFieldFormat : UpdateUserError("Invalid sports field format")

    class InvalidNameLength : UpdateUserError("Invalid name length")

    class InvalidLastNameLength : UpdateUserError("Invalid last name length")

    class InvalidHeightValue : UpdateUserError("Invalid height")

    class InvalidWeightsFormat : UpdateUserError("Invalid weights format")

    class InvalidBirthDate : UpdateUserError("Invalid birth date")

    /**
     * Kept apart from the validation cases so callers can tell a refused update to another user
     * from bad input.
     */
    class NotEnoughPermissionsToUpdateOtherUser : UpdateUserError("Not enough permissions to update other user")
}
