/*
 * Supplies a FirebaseToken wrapping one fixed token string, built fresh on each invoke.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenSupplier(private val newToken: String): (() -> FirebaseToken) {
    override fun invoke(): FirebaseToken  = FirebaseToken(newToken)
}
