/*
 * Sends the edited sets of an existing training to the repository and suspends until its callback
 * reports the outcome. It returns nothing on success and rethrows the error on failure. The domain
 * model is mapped to a DTO before the call, so the repository only sees the transfer shape.
 */
package fit.vitruve.vitruve.domain.useCases.training.updateTrainingSetsUseCase

import fit.vitruve.vitruve.data.repositories.trainingRepository.TrainingRepository
import fit.vitruve.vitruve.domain.models.mappers.UpdateTrainingSetsMapper
import fit.vitruve.vitruve.domain.models.training.UpdateTrainingSets
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultUpdateTrainingSetsUseCase(
    private val trainingRepository: TrainingRepository
) : UpdateTrainingSetsUseCase {
    override suspend fun execute(token: String, trainingId: String, updatedTrainingSets: UpdateTrainingSets) {
        suspendCoroutine<Unit> {continuation ->
            trainingRepository.updateTrainingSets(
                token = token,
                trainingId = trainingId,
                updatedTrainingSetsData = UpdateTrainingSetsMapper.entityToDto(updatedTrainingSets)
            ) { result ->
                result.onSuccess {
                    // Unit only signals completion, and the success value is discarded.
                    continuation.resume(Unit)
                }
                result.onFailure { e ->
                    continuation.resumeWithException(e)
                }
            }
        }
    }
}
