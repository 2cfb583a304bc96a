/*
 * Declares the contract for loading a user's training-history exercises: a suspending fetch, a
 * nullable cached read keyed by userId, and cancellation inherited from CancellableTask.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getUserExercisesForTrainingHistory

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExercisesMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise

interface GetUserExercisesForTrainingHistoryUseCase : CancellableTask {
    @Throws(
        VitruveUserExercisesMapperError::class,
        FetchExercisesError::class,
        NetworkServiceError::class,
        AuthenticationError::class
    )
    suspend fun execute(
        token: String,
        userId: String
    ): List<Exercise>

    fun cachedExercises(userId: String): List<Exercise>?
}
