/*
 * Supplies a FirebaseToken that wraps the string fixed at construction, building a new instance on
 * each call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenSupplier(private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
