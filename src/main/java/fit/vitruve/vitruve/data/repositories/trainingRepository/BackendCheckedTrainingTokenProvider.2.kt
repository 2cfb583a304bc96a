/*
 * Supplies a FirebaseToken wrapping the captured string each time the DI container invokes it.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class BackendCheckedTrainingTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
