/*
 * Supplies a FirebaseToken wrapping the string given at construction each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenSupplier(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
