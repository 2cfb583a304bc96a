/*
 * Supplies the refreshed token, wrapped in a new FirebaseToken, on every call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FinishTrainingTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
