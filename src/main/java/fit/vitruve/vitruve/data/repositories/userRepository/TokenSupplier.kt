/*
 * Wraps a fixed token string in a function that builds a new FirebaseToken from it on each call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

@Suppress("unused")
internal class TokenSupplier(
    private val newToken: String,
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
