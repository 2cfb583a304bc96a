/*
 * Returns a new FirebaseToken wrapping the stored string on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class EditNoCustomExerciseNewToken(private val newToken: String): () -> FirebaseToken{
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
