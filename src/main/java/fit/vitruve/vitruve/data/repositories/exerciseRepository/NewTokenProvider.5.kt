/*
 * Supplies a FirebaseToken wrapping the fixed token string it was built with on every invocation;
 * TokenRefreshRetryHandler registers it.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
