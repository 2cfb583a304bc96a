/*
 * Returns a new FirebaseToken wrapping the constructor's string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenSupplier(private val newToken: String) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(this.newToken)
}
