/*
 * Builds a new FirebaseToken around the stored string on each call, usable as a () ->
 * FirebaseToken factory.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class TertiaryFirebaseTokenProvider(
  private val newToken: String
) : Function0<FirebaseToken> {

  override fun invoke(): FirebaseToken =
	FirebaseToken(token = newToken)
}
