/*
 * Produces a new `FirebaseToken` from one fixed token string on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenSupplier(private val newToken: String) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
