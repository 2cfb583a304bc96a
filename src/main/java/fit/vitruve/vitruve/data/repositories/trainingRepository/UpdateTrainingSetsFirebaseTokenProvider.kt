/*
 * Wraps a fixed token string so that each call returns it as a FirebaseToken.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class UpdateTrainingSetsFirebaseTokenProvider(private val newToken: String) :
    () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
