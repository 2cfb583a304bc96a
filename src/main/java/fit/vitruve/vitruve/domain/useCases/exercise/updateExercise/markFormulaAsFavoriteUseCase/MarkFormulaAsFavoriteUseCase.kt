/*
 * Declares the contract for making one formula the exercise's favourite; a null result means
 * nothing needed updating.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.markFormulaAsFavoriteUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula

interface MarkFormulaAsFavoriteUseCase {
    /**
     * Mapping, network, authentication and update failures surface as these exceptions, which
     * callers must catch.
     */
    @Throws(
        VitruveUserExerciseMapperError::class,
        NetworkServiceError::class,
        AuthenticationError::class,
        UpdateExercisesError::class,
    )
    suspend fun execute(
        token: String,
        userId: String,
        exerciseId: String,
        newFavoriteFormula: ExerciseFormula,
        currentExerciseFormulas: List<ExerciseFormula>
    ): Exercise?
}
