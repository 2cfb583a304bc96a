/*
 * Produces a new FirebaseToken from the stored string on every call; as a data class, equality
 * follows newToken.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

data class RefreshedFirebaseTokenFactory(val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
