/*
 * Returns a new FirebaseToken built from the stored string on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RetryFetchMeTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke() =
        FirebaseToken(newToken)
}
