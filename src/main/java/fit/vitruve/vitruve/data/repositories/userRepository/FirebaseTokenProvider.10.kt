package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Supplies a [FirebaseToken] built from a refreshed token string.
 *
 * @property newToken The refreshed Firebase token string.
 */
private class FirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    /**
     * Each call builds a new FirebaseToken from the same string.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
