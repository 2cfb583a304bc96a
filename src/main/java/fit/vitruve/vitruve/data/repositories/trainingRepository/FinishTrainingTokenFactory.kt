/*
 * Supplies a FirebaseToken wrapping the captured raw string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FinishTrainingTokenFactory(
    private val newRaw: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newRaw)
    }
}
