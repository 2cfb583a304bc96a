/*
 * Factory handed to registerSingleton; each invocation builds a FirebaseToken around the refreshed
 * token string.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class LastThreeRepsTokenRefreshFirebaseToken(private val newToken: String) : () -> FirebaseToken {
	override fun invoke(): FirebaseToken {
		return FirebaseToken(token = newToken)
	}
}
