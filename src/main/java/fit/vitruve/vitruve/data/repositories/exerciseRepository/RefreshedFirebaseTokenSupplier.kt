/*
 * Hands out a FirebaseToken wrapping one fixed token string, building a new wrapper on each
 * invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RefreshedFirebaseTokenSupplier(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(token = newToken)
    }
}
