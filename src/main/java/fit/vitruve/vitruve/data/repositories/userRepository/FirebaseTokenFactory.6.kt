/*
 * Supplies a FirebaseToken wrapping the given token string, which may be null, on every
 * invocation.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenFactory(private val newToken: String?) : (
        ) -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
