package fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseExerciseIsFavourite

import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.UpdateExerciseData
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.utils.CacheDataManager

import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class DefaultUpdateExerciseIsFavouriteUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager,
) : UpdateExerciseIsFavouriteUseCase{
    private val exerciseMapper = ExerciseMapper

    /**
     * Only the favourite flag is put into the update data.
     */
    override suspend fun execute(
        token: String,
        userId: String,
        exerciseId: String,
        newIsFavourite: Boolean
    ): Exercise = suspendCoroutine { continuation ->
        exerciseRepository.updateExercise(
            authToken = token,
            entityId = exerciseId,
            updateDto = ExerciseMapper.updateEntityToDto(
                UpdateExerciseData(
                    isFavourite = UpdateValue.Value(newIsFavourite)
                )
            )
        ) { result ->
            result.onSuccess {
                // If mapping fails, the cache stays untouched and the caller resumes with the
                // mapping error.
                val mappedValue = exerciseMapper.dtoToEntity(it)
                mappedValue.onSuccess { tmpExercise ->
                    cacheDataManager.updateExercise(userId, updatedExercise = tmpExercise)
                }
                // The cache was already updated at this point, so the caller never resumes before
                // the cache write.
                continuation.resumeWith(mappedValue)
            }.onFailure {
                continuation.resumeWithException(it)
            }
        }
    }
}
