/*
 * Supplies a FirebaseToken built from the token string fixed at construction, each time it is
 * invoked.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class SaveEncoderRetryTokenProvider(val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
