package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Delete user exercise retry token provider creates a FirebaseToken from the refreshed token
 *
 * @property newToken the refreshed token
 */
internal class DeleteUserExerciseRetryTokenProvider(
    private val newToken: String,
) : () -> FirebaseToken {
    /**
     * Returns a new FirebaseToken on every invocation, always built from the token captured at
     * construction.
     */
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }

}
