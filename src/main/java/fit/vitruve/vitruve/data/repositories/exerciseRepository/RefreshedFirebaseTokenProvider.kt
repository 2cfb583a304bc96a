package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Token provider for the refreshed Firebase token
 */
class RefreshedFirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    /**
     * Each call wraps the same stored string in a new FirebaseToken.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
