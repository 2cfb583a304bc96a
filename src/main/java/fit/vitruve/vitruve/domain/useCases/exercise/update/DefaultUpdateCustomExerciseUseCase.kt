/*
 * Edits a user-created exercise on the server and updates the local cache to match. executeCustom
 * converts the NewExercise into the custom-update payload and suspends until the repository
 * callback fires. It then maps the returned DTO and writes it to the user's cache only when
 * mapping succeeds. No task handle is kept, so the request cannot be cancelled from here.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.update

import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.NewExercise
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultUpdateCustomExerciseUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
) : UpdateCustomExerciseUseCase {

    private val exerciseMapper = ExerciseMapper

    override suspend fun executeCustom(
        token: String,
        userId: String,
        exerciseId: String,
        exercise: NewExercise
    ): Exercise = suspendCoroutine { continuation ->
        exerciseRepository.editCustomExercise(
            token,
            exerciseId,
            ExerciseMapper.run { exercise.toUpdateCustomExercise() }
        ) { result ->
            result.onSuccess {
                val mapResult = exerciseMapper.dtoToEntity(it)
                mapResult.onSuccess { exercise ->
                    cacheDataManager.updateExercise(userId, exercise)
                }
                // A mapping failure resumes as an exception, so the caller gets either a mapped
                // Exercise or a thrown error.
                continuation.resumeWith(mapResult)
            }.onFailure {
                continuation.resumeWithException(it)
            }
        }
    }
}
