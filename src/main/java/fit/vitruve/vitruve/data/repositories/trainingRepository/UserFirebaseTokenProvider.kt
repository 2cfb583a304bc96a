/*
 * Supplies a FirebaseToken wrapping the string passed in, used when a refreshed token is
 * registered.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class UserFirebaseTokenProvider(
    private val newToken: String
): () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
