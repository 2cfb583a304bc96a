/*
 * Sends a range-of-motion change for one exercise to the repository and suspends until the
 * repository's callback answers. The request carries only the range-of-motion field of
 * UpdateExerciseData, which the mapper turns into the DTO the repository sends. On success the
 * returned DTO is mapped back into an Exercise, which is written to the user's cache and then
 * returned. A repository failure or a mapping failure is thrown to the caller instead, and the
 * cache is not updated in either case.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseRangeOfMotionUseCase

import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.UpdateExerciseData
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultUpdateExerciseRangeOfMotionUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
) : UpdateExerciseRangeOfMotionUseCase {

    /**
     * Mapper used to convert between different representations of Exercise data.
     */
    private val exerciseMapper = ExerciseMapper

    override suspend fun execute(
        token: String,
        userId: String,
        exerciseId: String,
        newRangeOfMotionValueRoundedToInt: Int
    ): Exercise = suspendCoroutine { continuation ->
            exerciseRepository.updateExercise(
                token = token,
                exerciseId = exerciseId,
                updateExerciseDto = exerciseMapper.updateEntityToDto(
                    UpdateExerciseData(rangeOfMotionROM = UpdateValue.Value(newRangeOfMotionValueRoundedToInt))
                )
            ) { result ->
                result.onSuccess { exerciseDto ->
                    val transformedExercise = exerciseMapper.dtoToEntity(exerciseDto)
                    // The cache is written only when mapping succeeds and before the coroutine
                    // resumes, so the cache already holds the new exercise when execute returns.
                    transformedExercise.onSuccess { exercise ->
                        cacheDataManager.updateExercise(userId, exercise)
                    }
                    // resumeWith forwards the mapping Result as it is: a success returns the
                    // Exercise, and a failure is thrown from execute.
                    continuation.resumeWith(transformedExercise)
                }
                result.onFailure {
                    continuation.resumeWithException(it)
                }
            }
        }
}
