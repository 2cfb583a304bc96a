/*
 * Sealed error raised when no current user is available to log in.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class LoginCurrentUserError(message: String?, cause: Throwable?) : Throwable(message, cause) {
    class NoCurrentUserAvailable : LoginCurrentUserError("No current user available", null)
}
