/*
 * Creates an exercise from a template. execute converts the NewExercise into a template DTO and
 * sends it through the repository. It then maps the returned DTO to an Exercise, stores that
 * exercise in the user's cache and returns it. Repository failures and mapping failures both
 * surface as exceptions from execute.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.fromTemplate

import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.NewExercise
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.models.mappers.toNewExerciseFromTemplateDTO
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultFromTemplateUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
) : FromTemplateUseCase {
    
    private val exerciseMapper = ExerciseMapper
    
    override suspend fun execute(token: String, userId: String, newExerciseData: NewExercise) = suspendCoroutine<Exercise> { continuation ->
        exerciseRepository.createExerciseFromTemplate(
            token,
            userId,
            newExerciseData.toNewExerciseFromTemplateDTO()
        ) { result ->
            if (result.isSuccess) {
                // The cache is written only when mapping succeeds. A mapping failure stays a
                // failed Result and leaves the cache untouched.
                val exerciseResult = exerciseMapper.dtoToEntity(result.getOrThrow()).onSuccess {
                    cacheDataManager.updateExercise(userId, it)
                }
                
                // resumeWith passes a successful Result through as the return value and throws a
                // failed one's exception from execute.
                continuation.resumeWith(exerciseResult)
            }
            
            result.exceptionOrNull()?.let {
                continuation.resumeWithException(it)
            }
        }
    }
}
