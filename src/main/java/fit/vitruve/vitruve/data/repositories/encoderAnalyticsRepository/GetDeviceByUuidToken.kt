/*
 * Supplier of a FirebaseToken; GetDeviceByUuidRefreshCallback registers one holding the refreshed
 * token.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class GetDeviceByUuidToken(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
