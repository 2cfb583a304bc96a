/*
 * Identical to NewTokenSupplier: each invocation wraps the constructor's token string in a new
 * FirebaseToken.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RetryTokenSupplier(private val newToken: String) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
