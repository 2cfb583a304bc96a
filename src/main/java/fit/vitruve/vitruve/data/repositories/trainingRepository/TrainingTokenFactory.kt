/*
 * Supplies a FirebaseToken wrapping the same refreshed token string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class TrainingTokenFactory(private val newToken: String) : () -> FirebaseToken {
    override operator fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
