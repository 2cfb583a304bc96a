/*
 * Fetches exercise templates with the user's token, maps each received DTO to a domain
 * `ExerciseTemplate`, hands the mapped list to `CacheDataManager` under the user id and returns
 * it. `execute` turns the repository's callback into a suspend call and keeps the returned task,
 * so `cancel` can stop the request that is in flight. `cachedTemplates` reads only the cache and
 * makes no request.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getExercisesTemplates

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.ExerciseTemplate
import fit.vitruve.vitruve.domain.models.mappers.ExerciseTemplateMapper
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultGetExercisesTemplatesUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
): GetExercisesTemplatesUseCase {

    private var cancellableTask: CancellableTask? = null
    private val exerciseTemplateMapper = ExerciseTemplateMapper

    override suspend fun execute(token: String, userId: String): List<ExerciseTemplate> {
        // The new task overwrites `cancellableTask` below, so any earlier request is cancelled
        // first while it can still be reached.
        cancel()
        return suspendCoroutine { continuation ->
            cancellableTask = exerciseRepository.exercisesTemplates(token) { result ->
                result
                    .onSuccess { dtos ->
                        val result = dtos.map { dto -> exerciseTemplateMapper.dtoToEntity(dto) }
                        // The cache is written before the caller resumes, so a `cachedTemplates`
                        // call made after `execute` returns sees whatever the cache manager kept
                        // from this list.
                        cacheDataManager.setValidExercisesTemplatesForUserIfNotEmpty(userId, result)
                        continuation.resume(result)
                    }

                    .onFailure { error -> continuation.resumeWithException(error) }
            }
        }

    }

    override fun cachedTemplates(userId: String): List<ExerciseTemplate>? {
        return cacheDataManager.validExercisesTemplatesForUser(userId)
    }


    override fun cancel() {
        cancellableTask?.cancel()
    }
}
