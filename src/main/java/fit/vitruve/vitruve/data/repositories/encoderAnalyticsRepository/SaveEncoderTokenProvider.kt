/*
 * Wraps the token string given at construction into a new FirebaseToken on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class SaveEncoderTokenProvider(val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
