/*
 * Supplies a FirebaseToken wrapping the fixed string given at construction whenever invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class ConstructedFirebaseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
