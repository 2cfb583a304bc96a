/*
 * Supplies a FirebaseToken built from a fixed token string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseTokenProvider(private val newToken: String) : (() -> FirebaseToken) {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
