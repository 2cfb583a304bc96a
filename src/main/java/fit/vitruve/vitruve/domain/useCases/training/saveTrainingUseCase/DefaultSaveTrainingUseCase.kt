/*
 * Saves a new training. It maps the domain training to its transfer form, sends it through the
 * repository's callback API, and suspends until the call completes. It then returns the created
 * training's id.
 */
package fit.vitruve.vitruve.domain.useCases.training.saveTrainingUseCase

import fit.vitruve.vitruve.data.repositories.trainingRepository.TrainingRepository
import fit.vitruve.vitruve.domain.models.mappers.NewUserTrainingMapper
import fit.vitruve.vitruve.domain.models.training.NewTraining
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultSaveTrainingUseCase(
    private val cacheDataManager: CacheDataManager,
    private val trainingRepository: TrainingRepository
) : SaveTrainingUseCase {

    private val trainingMapper = NewUserTrainingMapper

    override suspend fun createTraining(token: String, training: NewTraining): String {
        return suspendCoroutine { continuation ->
            trainingRepository.createTraining(token, trainingMapper.entityToDto(training)) { result ->
                result.fold(
                    onSuccess = { newTraining ->
                        cacheDataManager.removeExercisesFromDisk()
                        continuation.resume(newTraining.id)
                    },
                    onFailure = {
                        continuation.resumeWithException(it)
                    }
                )
            }
        }
    }
}
