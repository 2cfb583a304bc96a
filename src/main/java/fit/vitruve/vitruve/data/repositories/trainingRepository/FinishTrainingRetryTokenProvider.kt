/*
 * Wraps the refreshed token string so each invocation yields a FirebaseToken carrying that same
 * value.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FinishTrainingRetryTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override operator fun invoke() = FirebaseToken(
        token = newToken
    )
}
