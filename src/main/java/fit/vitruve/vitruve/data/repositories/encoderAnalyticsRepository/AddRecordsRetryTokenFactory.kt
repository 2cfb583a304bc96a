/*
 * Returns a new FirebaseToken wrapping the fixed newToken on each invocation.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class AddRecordsRetryTokenFactory(private val newToken: String): ()-> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
