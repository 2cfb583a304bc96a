/*
 * Declares how a training's sets are replaced: the token authorizes the call, trainingId picks the
 * training, and returning without a value means success.
 */
package fit.vitruve.vitruve.domain.useCases.training.updateTrainingSetsUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.training.UpdateTrainingSets

interface UpdateTrainingSetsUseCase {
    @Throws(NetworkServiceError::class, AuthenticationError::class)
    suspend fun execute(token: String, trainingId: String, updatedTrainingSets: UpdateTrainingSets)
}
