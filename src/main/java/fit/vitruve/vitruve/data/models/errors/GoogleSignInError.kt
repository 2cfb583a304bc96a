/*
 * Sealed errors for Google sign-in, telling apart missing Play services and a failed login.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class GoogleSignInError(message: String? = null, cause: Throwable? = null) : Throwable(message, cause) {
    /**
     * This case has no cause, because it reports device capability rather than a failed call.
     */
    class GooglePlayServicesNotAvailable : GoogleSignInError("Google play services not available")
    class LoginError(cause: Throwable?) : GoogleSignInError("Google sign in failed", cause)
}
