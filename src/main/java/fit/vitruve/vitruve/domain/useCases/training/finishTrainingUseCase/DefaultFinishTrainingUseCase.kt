/*
 * Closes a training through the repository's callback-based finishTraining and suspends until the
 * callback answers, returning normally on success or throwing the failure's exception. The
 * returned handle is kept so cancelTask, which execute also calls first, can cancel the latest
 * request.
 */
package fit.vitruve.vitruve.domain.useCases.training.finishTrainingUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.trainingRepository.TrainingRepository
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultFinishTrainingUseCase(
    private val trainingRepository: TrainingRepository
) : FinishTrainingUseCase {

    private var cancellableTask: CancellableTask? = null

    override suspend fun execute(token: String, trainingId: String) {
        cancelTask()

        return suspendCoroutine { continuation ->
            cancellableTask = trainingRepository.finishTraining(
                token,
                trainingId
            ) { result ->
                result.onSuccess {
                    continuation.resume(Unit)
                }
                // A Result is either a success or a failure, so exactly one of these branches
                // resumes the continuation.
                result.onFailure {
                    continuation.resumeWithException(it)
                }
            }
        }
    }

    override fun cancelTask() {
        cancellableTask?.cancel()
    }
}
