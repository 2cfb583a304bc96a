/*
 * Declares the suspending contract for setting or clearing one exercise's one-rep-max threshold,
 * given as a nullable BigDecimal, and returning the updated Exercise.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseThresholdOneRepetitionMaximum1RMUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import java.math.BigDecimal

interface UpdateExerciseOneRepMaxThresholdUseCase {
    /**
     * Names the error types a caller should be ready to handle; Kotlin itself does not enforce
     * catching them.
     */
    @Throws(VitruveUserExerciseMapperError::class, NetworkServiceError::class, AuthenticationError::class, UpdateExercisesError::class)
    suspend fun execute(token:String, userId: String, exerciseId:String,newThresholdOneRepetitionMaximum1RM: BigDecimal?): Exercise
}
