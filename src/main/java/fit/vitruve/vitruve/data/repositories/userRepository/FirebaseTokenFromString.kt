/*
 * Wraps a refreshed token string in a function object that builds a new FirebaseToken each time it
 * is invoked.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenFromString(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        // Builds a FirebaseToken from the refreshed token
        return FirebaseToken(
            newToken,
        )
    }
}
