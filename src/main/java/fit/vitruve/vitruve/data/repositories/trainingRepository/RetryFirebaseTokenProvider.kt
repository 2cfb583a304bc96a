/*
 * Provider that registerSingleton uses to hand out a FirebaseToken for the refreshed token string.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class RetryFirebaseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(token = newToken)
    }
}
