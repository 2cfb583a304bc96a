/*
 * Declares the suspending contract for setting one exercise's range of motion from an Int the
 * caller has already rounded, and returning the updated Exercise.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseRangeOfMotionUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise

interface UpdateExerciseRangeOfMotionUseCase {
    /**
     * Lists the error types callers should expect; Kotlin does not force callers to catch them.
     */
    @Throws(VitruveUserExerciseMapperError::class, NetworkServiceError::class, AuthenticationError::class, UpdateExercisesError::class)
    suspend fun execute(token:String,userId: String,exerciseId: String,newRangeOfMotionValueRoundedToInt: Int): Exercise
}
