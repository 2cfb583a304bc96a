/*
 * Returns a new FirebaseToken, wrapping the token string it was constructed with, on each call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class DeleteUserTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
