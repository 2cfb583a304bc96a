/*
 * Supplies a FirebaseToken built from the string given at construction each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class AddRepetitionsFirebaseTokenFactory(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(
            newToken
        )
    }
}
