/*
 * Supplies a FirebaseToken built from the fixed string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
