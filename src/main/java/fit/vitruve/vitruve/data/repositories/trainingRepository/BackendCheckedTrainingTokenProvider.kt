package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Represents a FirebaseToken provider.
 *
 */
class BackendCheckedTrainingTokenProvider(private val newToken: String) : () -> FirebaseToken {
    /**
     * Generates a FirebaseToken.
     *
     * @return A FirebaseToken object initialized with the new token.
     */
    override fun invoke(): FirebaseToken {
        // Returns a new FirebaseToken wrapping the string captured when this provider was
        // constructed.
        return FirebaseToken(newToken)
    }
}
