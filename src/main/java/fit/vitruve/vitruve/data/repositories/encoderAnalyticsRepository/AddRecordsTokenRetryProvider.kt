/*
 * Supplies FirebaseToken values wrapping one fixed string; AddRecordsTokenRetryCallback registers
 * an instance as the FirebaseToken singleton.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class AddRecordsTokenRetryProvider(
    private val newToken: String
) : () -> FirebaseToken
{
    override fun invoke(): FirebaseToken
    {
        return FirebaseToken(newToken)
    }
}
