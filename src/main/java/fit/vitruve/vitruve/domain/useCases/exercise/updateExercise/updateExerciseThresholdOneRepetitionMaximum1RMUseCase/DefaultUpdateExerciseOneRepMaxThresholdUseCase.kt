/*
 * Sends a new one-rep-max threshold for one exercise to the repository and suspends until the
 * repository's callback answers. Only the threshold field of UpdateExerciseData is set before the
 * mapper builds the request DTO. On success the returned DTO is mapped into an Exercise, which is
 * cached for the user and then returned. A repository failure is rethrown, and a mapping failure
 * is thrown without touching the cache.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseThresholdOneRepetitionMaximum1RMUseCase

import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.UpdateExerciseData
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import java.math.BigDecimal
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultUpdateExerciseOneRepMaxThresholdUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
) : UpdateExerciseOneRepMaxThresholdUseCase {

    /**
     * Mapper used to convert between different representations of Exercise data.
     */
    private val exerciseMapper = ExerciseMapper

    /**
     * The threshold may be null; it is still wrapped in UpdateValue.Value, so a null reaches the
     * mapper the same way a number does.
     */
    override suspend fun execute(
        token: String,
        userId: String,
        exerciseId: String,
        newThresholdOneRepetitionMaximum1RM: BigDecimal?
    ): Exercise = suspendCoroutine { continuation ->
        exerciseRepository.updateExercise(
            token = token,
            exerciseId = exerciseId,
            updateExerciseDto = exerciseMapper.updateEntityToDto(
                UpdateExerciseData(
                    thresholdOneRepetitionMaximum1RM = UpdateValue.Value(newThresholdOneRepetitionMaximum1RM)
                )
            )
        ) { result ->
            result.onSuccess { exerciseDto ->
                val transformedExercise = exerciseMapper.dtoToEntity(exerciseDto)
                // The cache is updated only for a successfully mapped exercise, and this happens
                // before the coroutine resumes.
                transformedExercise.onSuccess { exercise ->
                    cacheDataManager.updateExercise(userId, exercise)
                }
                // The mapping Result passes straight through: a success becomes the return value,
                // and a failure is thrown from execute.
                continuation.resumeWith(transformedExercise)
            }
            result.onFailure {
                continuation.resumeWithException(it)
            }
        }
    }
}
