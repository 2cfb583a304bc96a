/*
 * Declares the contract for saving a camera-recorded repetition: given an auth token and the
 * repetition, it returns the created training's id as a String.
 */
package fit.vitruve.vitruve.domain.useCases.training.saveVbtCamRepetitionUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.training.NewVBTCamRepetition

interface SaveVBTCamRepetitionUseCase {
    @Throws(NetworkServiceError::class, AuthenticationError::class, CreateTrainingError::class)
    suspend fun execute(token: String, vbtCamRepetition: NewVBTCamRepetition): String
}
