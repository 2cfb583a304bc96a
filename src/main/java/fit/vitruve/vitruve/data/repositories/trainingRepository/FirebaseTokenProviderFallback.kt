package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Provides a Firebase token for authentication purposes.
 * @param newToken Firebase token to store.
 */

 class FirebaseTokenProviderFallback(private val newToken: String): () -> FirebaseToken {
    /**
     * This builds a new FirebaseToken from the same string on every call.
     */
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
