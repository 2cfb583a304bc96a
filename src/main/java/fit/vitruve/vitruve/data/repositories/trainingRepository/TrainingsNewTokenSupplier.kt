/*
 * Supplies a FirebaseToken wrapping the string given at construction, building a new one on each
 * call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class TrainingsNewTokenSupplier(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
