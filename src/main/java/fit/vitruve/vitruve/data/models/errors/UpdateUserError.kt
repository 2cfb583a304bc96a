package fit.vitruve.vitruve.data.models.errors

/**
 * The message has no default and must be given, while cause defaults to null. Each nested class
 * fixes its own message text and never attaches a cause.
 */
sealed class UpdateUserError(
    message: String?, cause: Throwable? = null
) : Throwable(message = message, cause = cause) {

    class NoUpdateData : CreateUserError("No value needs to be updated")

    class MissingMandatoryFields : CreateUserError("Missing mandatory fields")

    class MandatoryFieldsCannotBeNull : CreateUserError("Mandatory fields cannot be null")

    class InvalidSportsFieldFormat : CreateUserError("Invalid sports field format")

    class InvalidNameLength : CreateUserError("Invalid name length")

    class InvalidLastNameLength : CreateUserError("Invalid last name length")

    class InvalidHeightValue : CreateUserError("Invalid height")

    class InvalidWeightsFormat : CreateUserError("Invalid weights format")

    class InvalidBirthDate : CreateUserError("Invalid birth date")

    class NotEnoughPermissionsToUpdateOtherUser : CreateUserError("Not enough permissions to update other user")
}
