/*
 * Declares the suspending update for exercises that are not user-created, with the same inputs,
 * result and declared errors as the custom-exercise contract.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.update

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.NewExercise

interface UpdateNoCustomExerciseUseCase {
    @Throws(
        VitruveUserExerciseMapperError::class,
        NetworkServiceError::class,
        AuthenticationError::class,
        UpdateExercisesError::class
    )
    /**
     * The name differs from executeCustom, so one class could implement both interfaces without
     * the two methods clashing.
     */
    suspend fun execute(
        token: String,
        userId: String,
        exerciseId: String,
        exercise: NewExercise
    ): Exercise
}
