/*
 * Supplies a FirebaseToken wrapping a fixed token string, building a new instance on each
 * invocation.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenProvider(
    private val newToken: String,
): () -> FirebaseToken {
    override operator fun invoke(): FirebaseToken = FirebaseToken(token = newToken)
}
