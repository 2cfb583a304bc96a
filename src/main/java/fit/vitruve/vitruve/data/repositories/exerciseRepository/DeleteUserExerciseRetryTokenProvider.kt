/*
 * Each invoke builds a new FirebaseToken around the given string; the retry token handler
 * registers it for FirebaseToken.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class DeleteUserExerciseRetryTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override operator fun invoke(): FirebaseToken {
        return FirebaseToken(
            token = newToken
        )
    }
}
