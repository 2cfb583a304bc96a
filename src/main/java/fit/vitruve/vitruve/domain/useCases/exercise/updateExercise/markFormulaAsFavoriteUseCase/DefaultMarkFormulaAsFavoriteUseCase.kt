/*
 * Builds a formula list in which only the chosen formula, matched by date, is favourite, and sends
 * it as the only field of an exercise update. If that list equals the current one once both are
 * sorted by date, no request is made and null is returned. Otherwise the repository callback is
 * bridged into the suspending call, and the cache is refreshed for the user when the response maps
 * to an exercise.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.markFormulaAsFavoriteUseCase

import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.domain.models.exercise.UpdateExerciseData
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.utils.CacheDataManager

import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class DefaultMarkFormulaAsFavoriteUseCase(
    private val exerciseRepository: ExerciseRepository,
    val cacheDataManager: CacheDataManager,
) : MarkFormulaAsFavoriteUseCase {
    override suspend fun execute(
        token: String,
        userId: String,
        exerciseId: String,
        newFavoriteFormula: ExerciseFormula,
        currentExerciseFormulas: List<ExerciseFormula>
    ): Exercise? {
        // A date not present yet: every current favourite is cleared and the new formula is
        // appended as favourite, so [A fav, B] with new C gives [A, B, C fav].
        val newFormulasList = if (currentExerciseFormulas.none { it.date == newFavoriteFormula.date} ) {
            currentExerciseFormulas.map {
                if (it.isFavourite) {
                    it.copy(isFavourite = false)
                } else it
            } + newFavoriteFormula.copy(isFavourite = true)
        } else {
            // The date is present: only formulas with that date end up favourite, so [A fav, B]
            // with new B gives [A, B fav], while new A leaves the list unchanged and leads to the
            // null return.
            currentExerciseFormulas.map {
                if (it.isFavourite) {
                    if (it.date == newFavoriteFormula.date) {
                        it
                    } else {
                        it.copy(isFavourite = false)
                    }
                } else {
                    if (it.date == newFavoriteFormula.date) {
                        it.copy(isFavourite = true)
                    } else {
                        it
                    }
                }
            }
        }
        // Nothing changed, so there is nothing to send
        if (currentExerciseFormulas.sortedBy { it.date } == newFormulasList.sortedBy { it.date }) return null

        return suspendCoroutine { continuation ->
            exerciseRepository.updateExercise(
                token,
                exerciseId,
                ExerciseMapper.updateEntityToDto(
                    UpdateExerciseData(formulas = UpdateValue.Value(newFormulasList))
                )
            ) { result ->
                result.onSuccess {
                    // A mapping failure resumes the caller with that error and leaves the cache
                    // untouched; only a mapped exercise is written to the cache under userId.
                    val mappedValue = ExerciseMapper.dtoToEntity(it)
                    mappedValue.onSuccess { tmpExercise ->
                        cacheDataManager.updateExercise(userId = userId, updatedExercise = tmpExercise)
                    }
                    continuation.resumeWith(mappedValue)
                }.onFailure { error ->
                    continuation.resumeWithException(error)
                }
            }
        }
    }
}
