/*
 * Declares the suspending contract for setting one exercise's VBTCamRom from an Int and returning
 * the updated Exercise.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseVBTCamRomUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise

interface UpdateExerciseVBTCamRomUseCase {
    /**
     * Lists the error types callers should expect from execute; the compiler does not force them
     * to be caught.
     */
    @Throws(VitruveUserExerciseMapperError::class, NetworkServiceError::class, AuthenticationError::class, UpdateExercisesError::class)
    suspend fun execute(token:String, userId: String, exerciseId:String, newVBTCamRom: Int): Exercise
}
