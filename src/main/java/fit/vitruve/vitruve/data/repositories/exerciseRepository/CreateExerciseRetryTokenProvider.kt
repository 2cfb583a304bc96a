/*
 * Supplies a FirebaseToken built from the given string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class CreateExerciseRetryTokenProvider(private val newToken: String) :
    () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
