/*
 * Supplies a FirebaseToken built from a captured token string whenever it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenProvider(private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
