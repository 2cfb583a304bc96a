/*
 * Wraps a refreshed token string so each invocation returns it as a FirebaseToken.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class AthleteExercisesNewToken(private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
