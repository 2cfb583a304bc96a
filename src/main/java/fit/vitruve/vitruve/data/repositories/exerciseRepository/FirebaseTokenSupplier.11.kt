/*
 * Wraps a fixed token string as a function that returns a new FirebaseToken on each call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenSupplier(private val newToken: String) : () -> FirebaseToken
{
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
