/*
 * Declares the suspending update for user-created exercises. It takes the exercise id and the new
 * values, returns the mapped Exercise, and lists mapping, network, authentication and update
 * errors through @Throws.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.update

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.NewExercise

interface UpdateCustomExerciseUseCase {
    @Throws(
        VitruveUserExerciseMapperError::class,
        NetworkServiceError::class,
        AuthenticationError::class,
        UpdateExercisesError::class
    )
    /**
     * In the shown implementation, userId is used only to choose whose cached exercise is updated.
     */
    suspend fun executeCustom(
        token: String,
        userId: String,
        exerciseId: String,
        exercise: NewExercise
    ): Exercise
}
