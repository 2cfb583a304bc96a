/*
 * Returns a FirebaseToken wrapping the fixed token string given at construction, each time it is
 * invoked.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class NewFirebaseTokenLambda(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
