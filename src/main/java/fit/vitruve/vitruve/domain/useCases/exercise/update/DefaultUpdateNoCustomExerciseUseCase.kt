/*
 * Edits an exercise that is not user-created, following the same path as the custom update but
 * with a different payload conversion and repository call. execute suspends until the repository
 * callback fires and maps the returned DTO. It refreshes the user's cached copy only when mapping
 * succeeds. No task handle is stored, so this class offers no cancellation.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.update

import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.NewExercise
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultUpdateNoCustomExerciseUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
) : UpdateNoCustomExerciseUseCase {
    private val exerciseMapper = ExerciseMapper

    override suspend fun execute(
        token: String,
        userId: String,
        exerciseId: String,
        exercise: NewExercise
    ): Exercise = suspendCoroutine { continuation ->
        exerciseRepository.editNoCustomExercise(
            token,
            exerciseId,
            ExerciseMapper.run { exercise.toUpdateNoCustomExercise() }
        ) { result ->
            result.onSuccess {
                val mapResult = exerciseMapper.dtoToEntity(it)
                mapResult.onSuccess { exercise ->
                    cacheDataManager.updateExercise(userId, exercise)
                }
                // Resuming with the mapping Result rethrows a mapping failure to the caller, in
                // the same way as a repository failure.
                continuation.resumeWith(mapResult)
            }.onFailure {
                continuation.resumeWithException(it)
            }
        }
    }
}
