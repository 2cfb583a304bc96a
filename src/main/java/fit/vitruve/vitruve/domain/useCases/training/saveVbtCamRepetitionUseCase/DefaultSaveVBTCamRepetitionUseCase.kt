/*
 * Turns a camera-recorded repetition into a new-training request and suspends until the
 * repository's callback answers. It returns the created training's id or rethrows the repository's
 * error. suspendCoroutine bridges the callback-based createTraining call, so callers simply await
 * the result.
 */
package fit.vitruve.vitruve.domain.useCases.training.saveVbtCamRepetitionUseCase

import fit.vitruve.vitruve.data.repositories.trainingRepository.TrainingRepository
import fit.vitruve.vitruve.domain.models.mappers.NewUserTrainingMapper
import fit.vitruve.vitruve.domain.models.training.NewVBTCamRepetition
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultSaveVBTCamRepetitionUseCase(
    private val trainingRepository: TrainingRepository
) : SaveVBTCamRepetitionUseCase {
    private val mapper: NewUserTrainingMapper = NewUserTrainingMapper

    override suspend fun execute(token: String, vbtCamRepetition: NewVBTCamRepetition): String {
        // A Result holds either a value or an exception, so exactly one branch below resumes the
        // continuation, as suspendCoroutine requires.
        return suspendCoroutine {continuation ->
            trainingRepository.createTraining(
                token = token,
                training = mapper.vbtCamRepetitionToNewTrainingDto(vbtCamRepetition)
            ) { result ->
                result.onSuccess { response ->
                    continuation.resume(response.id)
                }
                result.onFailure { e ->
                    continuation.resumeWithException(e)
                }
            }
        }
    }
}
