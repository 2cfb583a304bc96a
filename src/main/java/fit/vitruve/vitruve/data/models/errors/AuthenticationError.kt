/*
 * Sealed set of authentication failures, which callers can match exhaustively in a when.
 */
package fit.vitruve.vitruve.data.models.errors

/**
 * Each case is a singleton object with a fixed message and no cause, so one instance and its stack
 * trace are reused on every throw.
 */
sealed class AuthenticationError(message: String?, cause: Throwable?) : Throwable(message, cause) {
    object UserNotRegistered : AuthenticationError("User not registered", null)
    object EmailNotVerified : AuthenticationError("Email not verified", null)
    object Unauthorized : AuthenticationError("Unauthorized", null)
    object NeedToCompleteRegistration : AuthenticationError("Need to complete registration", null)
}
