/*
 * Supplies a fixed FirebaseToken built from the string passed to the constructor.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class EditCustomExerciseFirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
