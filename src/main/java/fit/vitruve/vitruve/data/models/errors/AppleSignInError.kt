/*
 * Sealed error type for a failed Apple sign-in; the underlying failure is kept as the cause.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class AppleSignInError(message: String? = null, cause: Throwable? = null) : Throwable(message, cause) {
    class LoginError(cause: Throwable?) : AppleSignInError("Apple sign in failed", cause)
}
