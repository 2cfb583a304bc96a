/*
 * Sealed errors for Firebase authentication: no signed-in user, a user without an email, or any
 * other wrapped failure.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class FirebaseAuthenticationError(message: String? = null, cause: Throwable? = null) : Throwable(message, cause) {
    object NoCurrentUser : FirebaseAuthenticationError("No current user")
    object NoEmail : FirebaseAuthenticationError("User doesn't have email")
    /**
     * No message is passed here, so the message stays null and the details live only in the cause.
     */
    class Other(cause: Throwable?) : FirebaseAuthenticationError(cause = cause)
}
