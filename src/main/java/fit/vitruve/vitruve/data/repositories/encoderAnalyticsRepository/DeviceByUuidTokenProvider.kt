/*
 * Supplies a FirebaseToken wrapping the string given at construction; each invoke builds a new
 * FirebaseToken from that string.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class DeviceByUuidTokenProvider(private val newToken: String) :
    () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
