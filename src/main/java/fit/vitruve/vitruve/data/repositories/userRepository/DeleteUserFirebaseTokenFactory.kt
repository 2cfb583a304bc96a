/*
 * Returns a FirebaseToken that wraps the string captured at construction each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

private class DeleteUserFirebaseTokenFactory(private val newToken: String) : () -> FirebaseToken{
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }

}
