/*
 * Supplies a FirebaseToken wrapping the fixed string given at construction, building a new
 * instance on each invoke call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class DeleteUserExerciseFreshTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override operator fun invoke(): FirebaseToken {
        return FirebaseToken(
            token = newToken
        )
    }
}
