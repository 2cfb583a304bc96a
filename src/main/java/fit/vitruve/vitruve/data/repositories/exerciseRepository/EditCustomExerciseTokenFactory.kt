/*
 * Supplies a FirebaseToken wrapping the token string given at construction, each time it is
 * invoked.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class EditCustomExerciseTokenFactory(private val newToken: String): () -> FirebaseToken{

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
