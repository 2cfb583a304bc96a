/*
 * Defines how a training with its sets is fetched by id with an auth token, and how a pending
 * fetch is cancelled.
 */
package fit.vitruve.vitruve.domain.useCases.training.getTrainingWithSetsUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.training.TrainingWithSets

interface GetTrainingWithSetsUseCase {
    @Throws(NetworkServiceError::class, AuthenticationError::class)
    suspend fun execute(token: String, trainingId: String): TrainingWithSets
    fun cancelTask()
}
