/*
 * Wraps a fixed token string as a function returning it as a FirebaseToken.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenSupplier(private val newToken: String) : () -> FirebaseToken {
    override operator fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
