/*
 * Wraps a refreshed token string so that each call returns a new FirebaseToken built from it.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class ExercisesTemplatesNewTokenProvider(val newToken: String) : () -> FirebaseToken {
    public override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
