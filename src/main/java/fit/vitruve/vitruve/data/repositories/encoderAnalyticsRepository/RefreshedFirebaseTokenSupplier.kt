package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Supplier implementation of [FirebaseToken].
 *
 * @property newToken Firebase JSON Web Token.
 */
class RefreshedFirebaseTokenSupplier(
    /**
     * Firebase JSON Web Token used for authorization with the app back-end API.
     */
    private val newToken: String,
) : Function0<FirebaseToken> {
    /**
     * Each invocation builds a new FirebaseToken around the same string.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
