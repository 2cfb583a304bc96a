/*
 * Builds a fresh FirebaseToken from the stored string on each call; RefreshTokenHandler registers
 * it as the singleton factory.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class AddRepetitionsRefreshedTokenFactory(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
