/*
 * Wraps the refreshed token string given at construction in a new FirebaseToken on each
 * invocation.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFromRefreshedToken(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(token = newToken)
    }
}
