/*
 * Sealed login error whose single case reports an unverified email.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class LoginError(message: String? = null, cause: Throwable? = null): Throwable(message, cause) {
    class EmailNotVerified: LoginError("User email not verified")
}
