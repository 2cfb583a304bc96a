package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * A provider function used to generate a new [FirebaseToken] after a successful token refresh.
 *
 * This class is used to provide the new token to be registered in the dependency injection container.
 *
 * @param newToken The new Firebase token.
 */
internal class NewFirebaseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    /**
     * Each call builds a new FirebaseToken from the same string captured at construction.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
