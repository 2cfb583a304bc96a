/*
 * Sends a new VBTCamRom value for one exercise to the repository and suspends until the
 * repository's callback answers. Only the vbtCamRom field of UpdateExerciseData is set before the
 * mapper builds the request DTO. A successful response is mapped into an Exercise, cached for the
 * user and returned. A repository or mapping failure is thrown instead, and the cache is left
 * unchanged.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseVBTCamRomUseCase

import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.UpdateExerciseData
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultUpdateExerciseVBTCamRomUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
) : UpdateExerciseVBTCamRomUseCase {

    /**
     * The ExerciseMapper object is used both to build the request DTO and to map the response
     * back.
     */
    private val exerciseMapper = ExerciseMapper
    override suspend fun execute(
        token: String,
        userId: String,
        exerciseId: String,
        newVBTCamRom: Int
    ): Exercise = suspendCoroutine { continuation ->
        exerciseRepository.updateExercise(
            token = token,
            exerciseId = exerciseId,
            updateExerciseDto = exerciseMapper.updateEntityToDto(
                UpdateExerciseData(
                    vbtCamRom = UpdateValue.Value(newVBTCamRom),
                )
            )
        ) { result ->
            result.onSuccess { exerciseDto ->
                val transformedExercise = exerciseMapper.dtoToEntity(exerciseDto)
                // Caching runs only after a successful mapping and before resuming, so the caller
                // sees an up-to-date cache.
                transformedExercise.onSuccess { exercise ->
                    cacheDataManager.updateExercise(userId, exercise)
                }
                continuation.resumeWith(transformedExercise)
            }
            result.onFailure {
                continuation.resumeWithException(it)
            }
        }
    }
}
