/*
 * Sealed error type for a failed Facebook login; the underlying failure is kept as the cause.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class FacebookLoginError(message: String? = null, cause: Throwable? = null) : Throwable(message, cause) {
    class LoginError(cause: Throwable?) : FacebookLoginError("Facebook login failed", cause)
}
