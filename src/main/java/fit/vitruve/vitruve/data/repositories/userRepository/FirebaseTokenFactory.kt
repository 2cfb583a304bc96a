package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * A factory to create a Firebase token object from a new token string.
 *
 * This class is used to encapsulate the logic of creating a FirebaseToken instance from a raw
 * token string.
 *
 * @property newToken The raw Firebase token string.
 */
class FirebaseTokenFactory(
    private val newToken: String,
) : () -> FirebaseToken {

    /**
     * Generates a FirebaseToken instance from the provided token string.
     *
     * @return A new instance of FirebaseToken initialized with the provided token.
     */
    override fun invoke(): FirebaseToken {
        // Each invocation returns a new FirebaseToken, and every instance holds the same string
        // captured at construction.
        return FirebaseToken(
            token = newToken
        )
    }
}
