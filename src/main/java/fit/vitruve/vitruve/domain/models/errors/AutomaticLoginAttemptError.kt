/*
 * Sealed error type for a failed automatic login attempt; each of the four subclasses carries a
 * fixed message and no cause, so callers can branch on the subclass.
 */
package fit.vitruve.vitruve.domain.models.errors

sealed class AutomaticLoginAttemptError(
    message: String?,
    cause: Throwable?
) : Throwable(message, cause) {
  class LoginCurrentUserError : AutomaticLoginAttemptError("Error login current user", null)
  class AuthenticationError : AutomaticLoginAttemptError("Authentication error", null)
  class NetworkServiceError : AutomaticLoginAttemptError("Network service error", null)
  class VitruveUserMapperError : AutomaticLoginAttemptError("Mapping error", null)
}
