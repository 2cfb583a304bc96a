/*
 * Declares fetching an exercise remotely as a suspending call, along with cancellation of that
 * fetch and cache lookups that return null when no exercise matches.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getExercise

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise

interface GetExerciseUseCase {
    @Throws(
        NetworkServiceError::class,
        AuthenticationError::class,
        VitruveUserExerciseMapperError::class
    )
    suspend fun execute(
        userId: String,
        token: String,
        exerciseId: String
    ): Exercise
    /**
     * Can also return an exercise that cachedNotDeletedExercise would not return for the same ids.
     */
    fun cachedExerciseEvenIfDeleted(userId: String, exerciseId: String): Exercise?
    fun cachedNotDeletedExercise(userId: String, exerciseId: String): Exercise?
    fun cancelTask()
}
