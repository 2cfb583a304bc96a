/*
 * Supplies, on every call, a FirebaseToken wrapping the token string given at construction.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken =
        FirebaseToken(newToken)
}
