package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Provides a [FirebaseToken] wrapping a newly obtained token for the delete user exercise API call.
 *
 * @property newToken The new Firebase authentication token.
 */
class DeleteUserExerciseFirebaseToken(private val newToken: String) : () -> FirebaseToken {

    /**
     * Invokes this class to provide a new [FirebaseToken].
     */
    override fun invoke(): FirebaseToken {
        // Each call creates a new FirebaseToken around the same captured string.
        return FirebaseToken(newToken)
    }
}
