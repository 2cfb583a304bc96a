package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Represents a FirebaseTokenProvider class that generates a FirebaseToken object from a new token.
 * This class is used for Dependency Injection.
 *
 */
class FirebaseTokenProviderRetry(private val newToken: String) : () -> FirebaseToken {
    /**
     * Generates a FirebaseToken object from a new token.
     *
     * @return The generated FirebaseToken object.
     */
    override fun invoke(): FirebaseToken {
        // Each invocation builds a new FirebaseToken from the same string captured at
        // construction.
        return FirebaseToken(newToken)
    }
}
