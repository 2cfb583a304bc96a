package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Provides the refreshed Firebase token to the dependency container.
 */
class TagsFirebaseTokenFactory(private val newToken: String): () -> FirebaseToken {
    /**
     * Each invocation builds a new FirebaseToken holding the same string.
     */
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
