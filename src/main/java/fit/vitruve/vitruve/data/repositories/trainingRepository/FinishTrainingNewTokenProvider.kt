/*
 * Supplies a FirebaseToken built from the fixed token string given at construction, on every
 * invocation.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FinishTrainingNewTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override operator fun invoke() = FirebaseToken(
        token = newToken
    )
}
