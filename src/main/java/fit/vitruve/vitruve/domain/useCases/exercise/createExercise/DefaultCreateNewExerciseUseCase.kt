/*
 * Creates an exercise through the repository's callback API and suspends until the reply arrives.
 * The NewExercise input is converted to a DTO before sending. A successful reply is mapped back to
 * an Exercise by ExerciseMapper, which yields a Result, and the cache manager is told about the
 * new exercise for that user.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.createExercise

import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.NewExercise
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.models.mappers.toNewExerciseDTO
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultCreateNewExerciseUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
) : CreateNewExerciseUseCase {
    private val exerciseMapper = ExerciseMapper

    override suspend fun execute(
        token: String,
        userId: String,
        newExerciseData: NewExercise,
    ): Exercise = suspendCoroutine { cont ->
        exerciseRepository.createExercise(
            token = token,
            userId = userId,
            createExerciseDTO = newExerciseData.toNewExerciseDTO()
        ) { result ->
            result.onSuccess {
                // Here we map ExerciseDTO => Exercise
                val newExercise = exerciseMapper.dtoToEntity(it)
                // The cache is updated only when mapping succeeds, so a mapping failure leaves the
                // cache untouched.
                newExercise.onSuccess {
                    cacheDataManager.updateExercise(userId, it)
                }
                // resumeWith takes the mapper's Result as it is, so a mapping error is thrown from
                // execute just like a request failure.
                cont.resumeWith(newExercise)
            }
            result.onFailure { cont.resumeWithException(it) }
        }
    }
}
