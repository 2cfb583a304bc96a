/*
 * Supplies a new FirebaseToken built from the fixed newToken string on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class RetryFirebaseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
