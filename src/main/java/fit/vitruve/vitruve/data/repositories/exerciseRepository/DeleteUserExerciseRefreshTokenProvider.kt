/*
 * Each invoke returns a new FirebaseToken holding the token given at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class DeleteUserExerciseRefreshTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(token = newToken)
}
