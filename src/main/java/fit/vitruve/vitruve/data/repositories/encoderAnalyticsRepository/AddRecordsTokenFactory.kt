/*
 * Returns a new FirebaseToken wrapping newToken on each call; AddRecordsTokenRefresh registers it
 * as a singleton factory.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

data class AddRecordsTokenFactory(private val newToken: String): () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
