/*
 * Contract for paginated trainings per exercise, with a reset of the paging state and cancellation
 * of the pending request.
 */
package fit.vitruve.vitruve.domain.useCases.training.getTrainingsUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.training.Training

interface GetTrainingsUseCase {
    @Throws(NetworkServiceError::class, AuthenticationError::class)
    suspend fun nextPaginatedTrainings(token: String, exerciseUniqueName: String, reload: Boolean): List<Training>
    fun reload()
    fun cancelTask()
}
