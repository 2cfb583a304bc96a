package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Supplies a FirebaseToken built from a fixed string each time it is invoked.
 */
internal class NewFirebaseTokenProvider(private val newToken: String): () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
