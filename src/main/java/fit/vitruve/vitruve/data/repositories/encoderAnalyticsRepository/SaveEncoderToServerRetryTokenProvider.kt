/*
 * Wraps a fixed token string as a FirebaseToken factory, creating a fresh FirebaseToken on every
 * invoke.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class SaveEncoderToServerRetryTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
