package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Provides a FirebaseToken instance with a new Firebase token.
 */
class DownloadExerciseRefreshedTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    /**
     * Invokes the provider, returning a new FirebaseToken.
     *
     * @return a new FirebaseToken.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
