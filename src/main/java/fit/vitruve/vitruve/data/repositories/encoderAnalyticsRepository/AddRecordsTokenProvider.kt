/*
 * Supplies a FirebaseToken built from one fixed string, creating a new instance on every call.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class AddRecordsTokenProvider(
    private val newToken: String
) : () -> FirebaseToken
{
    override fun invoke(): FirebaseToken
    {
        return FirebaseToken(newToken)
    }
}
