package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Provides the Firebase token obtained from a successful token refresh.
 */
class EditCustomExerciseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    /**
     * Every call builds a new FirebaseToken from the same newToken string.
     */
    override fun invoke(): FirebaseToken {
        return FirebaseToken(token = newToken)
    }
}
