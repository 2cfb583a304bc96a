/*
 * Wraps a fixed token string in a supplier that returns a new FirebaseToken holding that string on
 * every call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenSupplier(val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
