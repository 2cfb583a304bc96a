/*
 * Returns a FirebaseToken wrapping the stored token string; CreateExerciseInlineRetryHandler
 * registers it after a token refresh.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class CreateExerciseRefreshedTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
