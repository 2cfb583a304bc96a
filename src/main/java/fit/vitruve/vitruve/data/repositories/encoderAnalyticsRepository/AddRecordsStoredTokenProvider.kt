/*
 * Supplies a fixed token: every invocation wraps the string given at construction in a new
 * FirebaseToken.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class AddRecordsStoredTokenProvider(private val newToken: String) :
    () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
