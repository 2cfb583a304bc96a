/*
 * Supplies a FirebaseToken wrapping a fixed string each time the factory function is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFactory constructor(private val newToken: String) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }

}
