package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Description: Factory that returns a FirebaseToken wrapping the refreshed token string.
 */
internal class FirebaseTokenFactory(private val newToken: String) : () -> FirebaseToken {
    /**
     * Each invocation builds a new FirebaseToken from the same string.
     */
    override fun invoke() = FirebaseToken(newToken)
}
