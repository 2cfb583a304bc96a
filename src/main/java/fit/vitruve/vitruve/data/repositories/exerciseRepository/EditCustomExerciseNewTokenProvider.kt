/*
 * Function object that returns a new FirebaseToken wrapping the given string each time it is
 * invoked.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class EditCustomExerciseNewTokenProvider(
    private val newToken: String,
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
