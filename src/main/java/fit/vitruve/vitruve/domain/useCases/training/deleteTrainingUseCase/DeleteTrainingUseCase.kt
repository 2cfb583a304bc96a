package fit.vitruve.vitruve.domain.useCases.training.deleteTrainingUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

/**
 * Deletes a single training by id. Execute suspends until the repository reports the outcome.
 */
interface DeleteTrainingUseCase {
    /**
     * Executes a delete task for the training id specified
     *
     * @param token   Authorization Bearer Token
     * @param trainingId     Id of the training entity to be deleted
     *
     * @throws AuthenticationError
     * @throws NetworkServiceError
     */
    @Throws(
        AuthenticationError::class,
        NetworkServiceError::class)
    suspend fun execute(token: String, trainingId: String)
    /**
     * Cancels the task started by the most recent execute call.
     */
    fun cancelTask()
}
