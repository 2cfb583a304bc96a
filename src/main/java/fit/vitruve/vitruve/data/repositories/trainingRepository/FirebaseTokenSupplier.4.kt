/*
 * Supplies a FirebaseToken wrapping the string fixed at construction, on every call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenSupplier(
    private val newToken: String
): () -> FirebaseToken {
    override fun invoke(): FirebaseToken =
        FirebaseToken(newToken)
}
