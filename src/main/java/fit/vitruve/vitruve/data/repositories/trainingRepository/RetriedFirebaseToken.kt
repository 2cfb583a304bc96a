/*
 * Supplies a FirebaseToken built from the refreshed token string on each invocation.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RetriedFirebaseToken(private val newToken: String) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
