/*
 * Contract for deleting one exercise by id with a hardDelete flag, plus a non-suspending
 * cancelTask for the pending delete.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.deleteUserExercise

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.DeleteTrainingsError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

interface DeleteUserExerciseUseCase {
    @Throws(NetworkServiceError::class, AuthenticationError::class, DeleteTrainingsError::class)
    suspend fun execute(token: String, exerciseId: String, hardDelete: Boolean)
    fun cancelTask()
}
