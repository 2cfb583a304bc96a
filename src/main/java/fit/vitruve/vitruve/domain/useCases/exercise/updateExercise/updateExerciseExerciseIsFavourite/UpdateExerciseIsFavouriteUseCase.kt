/*
 * Declares the contract for setting an exercise's favourite flag and getting back the updated
 * exercise.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseExerciseIsFavourite

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise

interface UpdateExerciseIsFavouriteUseCase {
    /**
     * Callers must handle mapping, network, authentication and update errors; no null result is
     * declared.
     */
    @Throws(
        VitruveUserExerciseMapperError::class,
        NetworkServiceError::class,
        AuthenticationError::class,
        UpdateExercisesError::class
    )
    suspend fun execute(token: String, userId: String, exerciseId: String, newIsFavourite: Boolean): Exercise
}
