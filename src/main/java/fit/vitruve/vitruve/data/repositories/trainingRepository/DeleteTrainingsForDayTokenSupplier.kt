/*
 * Wraps a refreshed token string in a FirebaseToken on each call;
 * DeleteTrainingsForDayRefreshCallback registers it after a refresh.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class DeleteTrainingsForDayTokenSupplier(private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
