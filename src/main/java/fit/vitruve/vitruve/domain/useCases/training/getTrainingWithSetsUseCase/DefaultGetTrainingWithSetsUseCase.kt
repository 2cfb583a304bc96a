/*
 * Loads one training with its sets by id and maps the repository's DTO to the domain
 * TrainingWithSets model. The callback-based repository call is wrapped in suspendCoroutine, and
 * its task handle is stored so cancelTask can stop it. Each execute cancels the previous request
 * first.
 */
package fit.vitruve.vitruve.domain.useCases.training.getTrainingWithSetsUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.trainingRepository.TrainingRepository
import fit.vitruve.vitruve.domain.models.mappers.TrainingWithSetsMapper
import fit.vitruve.vitruve.domain.models.training.TrainingWithSets

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultGetTrainingWithSetsUseCase(
    private val trainingRepository: TrainingRepository
) : GetTrainingWithSetsUseCase {
    private var cancellableTask: CancellableTask? = null
    private val mapper = TrainingWithSetsMapper

    override suspend fun execute(token: String, trainingId: String): TrainingWithSets {
        // Cancels any earlier request before cancellableTask is replaced.
        cancelTask()
        return suspendCoroutine { continuation ->
            cancellableTask = trainingRepository.training(
                token = token,
                trainingId = trainingId
            ) { result ->
                result.onSuccess { training ->
                    continuation.resume(mapper.dtoToEntity(training))
                }
                // Failures propagate as exceptions thrown from execute.
                result.onFailure { exception ->
                    continuation.resumeWithException(exception)
                }
            }
        }
    }

    /**
     * Does nothing when no request has been started.
     */
    override fun cancelTask() {
        cancellableTask?.cancel()
    }
}
