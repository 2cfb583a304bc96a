/*
 * Each invocation returns a new FirebaseToken wrapping the token string given at construction.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenFactory(
    val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
