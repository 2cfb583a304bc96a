/*
 * Supplies a FirebaseToken built from the given token string, creating a new instance on each
 * call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class UpdateTrainingSetsFirebaseToken(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
