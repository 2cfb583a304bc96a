/*
 * Supplies a FirebaseToken built from the token string given at construction, returning a new
 * wrapper on each invocation.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RetryFirebaseTokenSupplier(val newToken: String ) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
