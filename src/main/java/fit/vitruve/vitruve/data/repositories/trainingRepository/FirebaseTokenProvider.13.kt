/*
 * Wraps a fixed token string as a zero-argument function that builds a FirebaseToken each time it
 * is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProvider(private val value: String) : () -> FirebaseToken {
	override fun invoke() = FirebaseToken(value)
}
