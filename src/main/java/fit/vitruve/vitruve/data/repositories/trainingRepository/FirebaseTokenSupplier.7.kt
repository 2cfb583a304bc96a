/*
 * Returns a new FirebaseToken wrapping the constructor string on each invocation.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenSupplier(private val newToken: String) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
