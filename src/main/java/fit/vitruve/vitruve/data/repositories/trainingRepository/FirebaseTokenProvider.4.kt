/*
 * Supplies a fixed FirebaseToken wrapping the refreshed token string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(token = newToken)
    }
}
