/*
 * Yields a FirebaseToken built from the refreshed token string and is registered as that type's
 * singleton during a retry.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class UpdateUserRetryTokenProvider(
  private val newToken: FirebaseTokenString,
) : () -> FirebaseToken {
  override fun invoke() = FirebaseToken(newToken)
}
