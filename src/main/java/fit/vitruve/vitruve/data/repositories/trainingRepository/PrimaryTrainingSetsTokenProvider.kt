/*
 * Supplies a FirebaseToken on demand, each call wrapping the same construction-time string in a
 * new FirebaseToken.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class PrimaryTrainingSetsTokenProvider(
    private val newToken: String,
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
