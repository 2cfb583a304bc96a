/*
 * Supplies a FirebaseToken wrapping the token string given at construction, with the same value on
 * every call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RetriedFirebaseTokenSupplier(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
