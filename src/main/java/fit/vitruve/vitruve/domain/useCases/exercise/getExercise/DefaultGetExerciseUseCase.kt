/*
 * Fetches one exercise from the remote repository and looks exercises up in the local cache.
 * execute cancels any pending fetch and suspends until the repository callback delivers a DTO. It
 * then maps the DTO to an Exercise, caches it for the user and returns it, throwing any repository
 * or mapping failure. The cached lookups read only from CacheDataManager.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getExercise

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultGetExerciseUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
) : GetExerciseUseCase {
    
    private var cancellableTask: CancellableTask? = null
    
    override suspend fun execute(
        userId: String,
        token: String,
        exerciseId: String
    ): Exercise {
        // Stops any fetch still pending from an earlier call before this call replaces the stored
        // handle.
        cancelTask()
        
        return suspendCoroutine { continuation ->
            cancellableTask = exerciseRepository.exercise(token, exerciseId) { cloudRes ->
                if (cloudRes.isSuccess) {
                    val result = ExerciseMapper.dtoToEntity(cloudRes.getOrThrow()).onSuccess {
                        cacheDataManager.updateExercise(userId, it)
                    }
                    continuation.resumeWith(result)
                    // Leaves only the callback lambda, so a success never reaches the failure
                    // branch below.
                    return@exercise
                }
                
                cloudRes.exceptionOrNull()?.let {
                    continuation.resumeWithException(it)
                }
            }
        }
    }
    
    /**
     * Checks the non-deleted list first, then the user's full list. Returns null when neither list
     * holds the id or the user has no cached list.
     */
    override fun cachedExerciseEvenIfDeleted(userId: String, exerciseId: String) =
        cachedNotDeletedExercise(userId, exerciseId) ?: cacheDataManager
            .allExercisesForUser(userId)?.firstOrNull { it.id == exerciseId }
    
    override fun cachedNotDeletedExercise(userId: String, exerciseId: String) = cacheDataManager
        .validExercisesForUser(userId)?.firstOrNull { it.id == exerciseId }
    
    override fun cancelTask() {
        cancellableTask?.cancel()
    }
}
