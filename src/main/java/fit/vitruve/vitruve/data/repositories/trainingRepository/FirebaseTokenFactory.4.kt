/*
 * Supplies a FirebaseToken built from the stored string each time the function is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal data class FirebaseTokenFactory(val newToken: String) :
    () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
