/*
 * Returns a new FirebaseToken wrapping the stored string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class DeleteUserExerciseNewTokenProvider(private val newToken: String) : Function0<FirebaseToken> {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
