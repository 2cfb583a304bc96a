/*
 * Sealed errors for validating user creation input, with one case for each rejected field or group
 * of fields.
 */
package fit.vitruve.vitruve.data.models.errors

/**
 * Every case is a class with no cause, so each throw is a new instance; match cases with is
 * checks, because two instances are not equal under ==.
 */
sealed class CreateUserError(message: String, cause: Throwable? = null) : Throwable(message, cause) {
    class MissingMandatoryFields : CreateUserError("Missing mandatory fields")
    class InvalidSportsFieldFormat : CreateUserError("Invalid sports field format")
    class InvalidNameLength : CreateUserError("Invalid name length")
    class InvalidLastNameLength : CreateUserError("Invalid last name length")
    class InvalidHeightValue : CreateUserError("Invalid height")
    class InvalidWeightsFormat : CreateUserError("Invalid weights format")
    class InvalidBirthDate : CreateUserError("Invalid birth date")
    class InvalidRegisteredFieldFormat : CreateUserError("Invalid registered field format")
}
