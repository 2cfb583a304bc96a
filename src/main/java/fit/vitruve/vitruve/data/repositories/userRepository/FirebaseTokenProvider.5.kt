/*
 * Each time it is invoked, returns a FirebaseToken wrapping the string fixed at construction.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken{
  override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
