package fit.vitruve.vitruve.domain.useCases.training.finishTrainingUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

/**
 * Closes a training by id. Execute suspends until the repository reports the outcome.
 */
interface FinishTrainingUseCase {
    /**
     * Executes a finish training task.
     *
     * @param token       Authorization Bearer Token
     * @param trainingId  Id of training entity to close
     * @throws AuthenticationError
     * @throws NetworkServiceError
     */
    @Throws(
        AuthenticationError::class,
        NetworkServiceError::class
    )
    suspend fun execute(token: String, trainingId: String)
    /**
     * Cancels the task started by the most recent execute call.
     */
    fun cancelTask()
}
