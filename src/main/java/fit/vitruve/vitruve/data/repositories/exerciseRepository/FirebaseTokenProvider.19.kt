/*
 * Returns a new FirebaseToken wrapping the stored token string on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenProvider(
    private val newToken: String
) : (() -> FirebaseToken) {
    override fun invoke() = FirebaseToken(newToken)
}
