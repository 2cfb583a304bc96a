/*
 * Produces a new FirebaseToken wrapping the stored token string on every call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenFactory(private val newToken: String) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
