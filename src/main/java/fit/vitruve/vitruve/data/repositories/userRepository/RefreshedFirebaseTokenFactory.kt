/*
 * Factory that returns a FirebaseToken around one fixed refreshed token string on every
 * invocation.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class RefreshedFirebaseTokenFactory(private val newToken: String) : () -> FirebaseToken {
    override operator fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
