/*
 * Yields a fresh FirebaseToken wrapping the same fixed string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProvider (private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
