/*
 * Sealed throwable types for sign-up failures; the cases are classes, so match them with is checks
 * rather than by identity.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class SignUpError(
    message: String? = null,
    cause: Throwable? = null,
) : Throwable(message = message, cause = cause) {
    class UserAlreadyExists :
        SignUpError(message = "The user already exists")

    class CouldNotSendVerificationEmail :
        SignUpError(message = "Could not send verificationEmail")
}
