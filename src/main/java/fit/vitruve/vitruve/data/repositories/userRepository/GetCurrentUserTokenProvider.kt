/*
 * On each call it wraps the stored token string in a new FirebaseToken, serving as a () ->
 * FirebaseToken factory.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class GetCurrentUserTokenProvider(
    private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
