/*
 * Registered as the FirebaseToken provider after a refresh; each call wraps the captured token
 * anew.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class DeleteUserExerciseRefreshRetryTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(token = newToken)
}
