package fit.vitruve.vitruve.domain.useCases.training.deleteTrainingsForDayUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.DeleteTrainingsError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.util.Date

/**
 * Deletes one day's trainings for a given exercise. Deletion can be limited to unfinished ones.
 */
interface DeleteTrainingsForDayUseCase {
    /**
     * Executes a delete task for the trainings of the day specified
     *
     * @param token   Authorization Bearer Token
     * @param dayDate Date from which trainings will be deleted
     * @param exerciseUniqueName Name of exercise to delete
     * @param onlyUnfinished Delete only the unfinished trainings by the user
     *
     * @throws AuthenticationError
     * @throws NetworkServiceError
     * @throws DeleteTrainingsError
     */
    @Throws(
        AuthenticationError::class,
        NetworkServiceError::class,
        DeleteTrainingsError::class)
    suspend fun execute(token: String, dayDate: Date, exerciseUniqueName: String, onlyUnfinished: Boolean)
    /**
     * Cancels the task started by the most recent execute call.
     */
    fun cancelTask()
}
