/*
 * Supplies a FirebaseToken wrapping the stored refreshed token string, creating one per
 * invocation.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class RefreshedFirebaseTokenBuilder(private val newToken: String) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
