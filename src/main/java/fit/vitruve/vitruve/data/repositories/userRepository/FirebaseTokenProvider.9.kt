package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Simple supplier for Firebase tokens.
 *
 * It is registered as a singleton in the dependency container so that the
 * refreshed Firebase token is provided to later consumers.
 *
 * @property newToken The Firebase token to be provided to the DI system
 */
internal class FirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    /**
     * Each lookup builds a new FirebaseToken around the same string captured at registration.
     */
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
