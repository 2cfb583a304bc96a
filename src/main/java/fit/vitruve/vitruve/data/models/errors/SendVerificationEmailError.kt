/*
 * Sealed throwable types for a verification email request; each case carries only a fixed message
 * and no cause.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class SendVerificationEmailError(
    message: String? = null,
    cause: Throwable? = null,
) : Throwable(message = message, cause = cause) {

    class EmailIsVerified :
        SendVerificationEmailError(message = "Email is already verified")

    class CouldNotSendVerificationEmail :
        SendVerificationEmailError(message = "Verification email could not be send")
}
