/*
 * Supplies a FirebaseToken built from one fixed token string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenFactory(private val newToken: String) : Function0<FirebaseToken> {
    override fun invoke() = FirebaseToken(newToken)
}
