/*
 * Returns a new FirebaseToken wrapping the same refreshed string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class UpdateUserTokenProvider(
  private val newToken: FirebaseTokenString,
) : () -> FirebaseToken {
  override fun invoke() = FirebaseToken(newToken)
}
