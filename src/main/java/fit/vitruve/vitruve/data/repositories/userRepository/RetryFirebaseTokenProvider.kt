/*
 * Supplies a FirebaseToken built from the token string captured at construction, each time it is
 * invoked.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class RetryFirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
