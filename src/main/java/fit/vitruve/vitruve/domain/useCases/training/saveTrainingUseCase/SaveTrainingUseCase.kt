/*
 * Declares the suspend contract for creating a training and returning the new training's id as a
 * string. @Throws lists the errors so Java callers see them as checked.
 */
package fit.vitruve.vitruve.domain.useCases.training.saveTrainingUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.training.NewTraining

interface SaveTrainingUseCase {
    @Throws(NetworkServiceError::class, AuthenticationError::class, CreateTrainingError::class)
    suspend fun createTraining(token: String, training: NewTraining): String
}
