/*
 * Wraps a fixed token string as a function that returns a fresh FirebaseToken on every call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class NewFirebaseTokenSupplier(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
