/*
 * Wrap a refreshed token string in zero-argument functions that build a new FirebaseToken from it
 * on each call; TagsTokenRefreshHandler registers the first one.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class TagsTokenSupplier(private val newToken: String): (
) -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}

internal class TagsRefreshTokenSupplier(private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
