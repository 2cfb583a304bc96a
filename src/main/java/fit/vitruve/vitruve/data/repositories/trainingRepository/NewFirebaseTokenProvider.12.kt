/*
 * Wraps a fixed token string as a factory that builds a FirebaseToken from it each time it is
 * invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseTokenProvider(
    private val newToken: String
): () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(this.newToken)
    }
}
