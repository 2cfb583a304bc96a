/*
 * Returns a FirebaseToken built from the string held since construction, creating a new instance
 * on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class TrainingsRefreshedTokenSupplier(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
