/*
 * Returns a FirebaseToken built from the captured token string on every call.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenSupplier(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
