/*
 * Supplies a fixed token string, wrapped anew as a FirebaseToken on each invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class ExerciseFromTemplateTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
