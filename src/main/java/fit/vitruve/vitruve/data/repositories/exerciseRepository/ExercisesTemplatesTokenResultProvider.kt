/*
 * Supplies a FirebaseToken built from one fixed refreshed token string each time the provider is
 * invoked.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class ExercisesTemplatesTokenResultProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
