/*
 * Returns a new FirebaseToken built from the stored string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class MusclesRetryTokenSupplier(private val newToken: String) : () -> FirebaseToken
{
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
