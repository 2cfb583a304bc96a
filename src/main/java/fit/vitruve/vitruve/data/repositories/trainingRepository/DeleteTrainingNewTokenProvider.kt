package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Whenever the provider is queried, return the new token.
 * Used only in the scope of delete training.
 */
class DeleteTrainingNewTokenProvider(
    private val newToken: String,
): () -> FirebaseToken {
    /**
     * Builds a new FirebaseToken around the same stored string on every call.
     */
    override fun invoke(): FirebaseToken {
        return FirebaseToken( newToken )
    }
}
