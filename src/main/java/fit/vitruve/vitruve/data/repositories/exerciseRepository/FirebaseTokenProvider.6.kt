package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Provides the Firebase token
 *
 * This class is used to provide the Firebase token to all
 * dependency injection sites that use it.
 *
 * The token is provided as a FirebaseToken object, which contains
 * the token as a string.
 *
 * @property newToken The new token to be used.
 */
class FirebaseTokenProvider(private val newToken: String): () -> FirebaseToken {
    /**
     * Each call builds a new FirebaseToken from the string captured at construction.
     */
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
