/*
 * Supplies a FirebaseToken wrapping the string fixed at construction, built anew on every
 * invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class RetryFirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
