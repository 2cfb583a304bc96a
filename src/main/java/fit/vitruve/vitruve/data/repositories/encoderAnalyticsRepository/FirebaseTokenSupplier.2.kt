/*
 * Supplies a fixed Firebase token string, wrapped as a FirebaseToken on each call.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenSupplier (val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken { // Supplies the refreshed Firebase token
        return FirebaseToken(newToken)
    }
}
