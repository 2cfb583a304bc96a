/*
 * Contract for creating an exercise for a user from NewExercise data and returning the created
 * Exercise, where the @Throws annotation lists the mapping, network and authentication errors for
 * Java callers.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.createExercise

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.NewExercise

interface CreateNewExerciseUseCase {
    @Throws(VitruveUserExerciseMapperError::class, NetworkServiceError::class, AuthenticationError::class)
    suspend fun execute(token: String, userId: String, newExerciseData: NewExercise): Exercise
}
