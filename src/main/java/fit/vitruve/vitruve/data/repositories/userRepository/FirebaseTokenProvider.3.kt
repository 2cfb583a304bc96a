package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Provides a FirebaseToken holding a refreshed Firebase ID token.
 *
 * @property newToken The new Firebase ID token to be returned when the FirebaseToken singleton 
 * provider is invoked.
 */
internal class FirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {

    /**
     * Returns the stored updated Firebase ID token.
     *
     * @return A FirebaseToken object containing the refreshed token.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
