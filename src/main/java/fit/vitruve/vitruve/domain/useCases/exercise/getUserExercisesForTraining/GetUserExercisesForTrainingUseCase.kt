/*
 * Contract for loading the exercises a user can train with. It has a suspending fetch declared to
 * throw mapping, fetch, network or authentication errors, a per-user cache read, and cancellation
 * inherited from CancellableTask.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getUserExercisesForTraining

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExercisesMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise

interface GetUserExercisesForTrainingUseCase : CancellableTask {
    @Throws(
        VitruveUserExercisesMapperError::class,
        FetchExercisesError::class,
        NetworkServiceError::class,
        AuthenticationError::class
    )
    suspend fun execute(token: String, userId: String): List<Exercise>
    fun cachedExercises(userId: String): List<Exercise>?
}
