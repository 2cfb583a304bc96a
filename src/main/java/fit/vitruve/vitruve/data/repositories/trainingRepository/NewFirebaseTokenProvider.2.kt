package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Provides a [FirebaseToken] built from the refreshed token.
 */
class NewFirebaseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    /**
     * Each call builds a new FirebaseToken from the same string.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(token = newToken)
}
