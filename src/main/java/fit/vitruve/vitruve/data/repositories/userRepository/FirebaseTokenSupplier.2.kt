/*
 * Wraps a fixed token string as a function returning a new FirebaseToken per call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenSupplier(private val newToken: String) : () -> FirebaseToken {

    override fun invoke() = FirebaseToken(newToken)
}
