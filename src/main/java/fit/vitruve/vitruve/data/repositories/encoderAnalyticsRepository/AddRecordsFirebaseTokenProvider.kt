/*
 * Supplies a FirebaseToken wrapping the token string it was built with, on every call.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class AddRecordsFirebaseTokenProvider(private val newToken: String): () -> FirebaseToken {
    override operator fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
