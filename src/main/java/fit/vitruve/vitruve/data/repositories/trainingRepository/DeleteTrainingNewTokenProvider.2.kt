/*
 * Supplies a FirebaseToken wrapping a fixed token string each time it is invoked as a
 * zero-argument function.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class DeleteTrainingNewTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
