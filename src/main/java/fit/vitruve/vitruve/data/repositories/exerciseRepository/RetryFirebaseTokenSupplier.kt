/*
 * Supplies a FirebaseToken built from the string fixed at construction, creating a new instance on
 * each invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class RetryFirebaseTokenSupplier(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(this.newToken)
    }
}
