/*
 * Supplies a FirebaseToken built from the fixed string, creating a new instance on every invoke.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenSupplier(private val newToken: String): () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }

}
