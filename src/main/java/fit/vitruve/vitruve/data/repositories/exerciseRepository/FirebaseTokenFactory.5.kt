/*
 * Builds a FirebaseToken around its given string; CreateExerciseWithToken registers it as a
 * singleton factory.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFactory(
    val newToken: String
): () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
