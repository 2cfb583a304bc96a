/*
 * Supplies a FirebaseToken wrapping the given token string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFactory(private val newToken: String)
: () -> FirebaseToken
{
	override fun invoke(): FirebaseToken =
		FirebaseToken(newToken)
}
