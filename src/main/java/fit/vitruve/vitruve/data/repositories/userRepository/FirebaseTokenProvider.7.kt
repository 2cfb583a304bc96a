package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Supplies a [FirebaseToken] built from the refreshed token.
 */
class FirebaseTokenProvider(
    private val newToken: String
) : Function0<FirebaseToken> {
    /**
     * Each call returns a new FirebaseToken wrapping the same string.
     */
    override fun invoke(): FirebaseToken
    {
        return FirebaseToken(newToken)
    }
}
