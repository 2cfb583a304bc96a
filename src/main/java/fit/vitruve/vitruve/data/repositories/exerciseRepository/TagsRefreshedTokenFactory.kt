package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Provides the refreshed Firebase token to the dependency container.
 */
class TagsRefreshedTokenFactory(private val newToken: String): () -> FirebaseToken {
    /**
     * Each invocation returns a new FirebaseToken wrapping the same refreshed string.
     */
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
