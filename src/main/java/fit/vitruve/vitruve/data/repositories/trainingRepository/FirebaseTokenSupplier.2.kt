package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Firebase token provider
 *
 * @property newToken The token to be provided
 *
 * @constructor Create [FirebaseTokenSupplier]
 */
class FirebaseTokenSupplier(
    private val newToken: String,
) : () -> FirebaseToken {
    /**
     * Each call returns a new FirebaseToken, but always wrapping the same string fixed at
     * construction.
     */
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
