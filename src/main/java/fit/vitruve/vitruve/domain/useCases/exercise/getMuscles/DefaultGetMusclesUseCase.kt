/*
 * Turns the repository's callback-based muscle request into a suspending call. Each successful
 * list is stored in the cache manager before the caller resumes, and cancelTask cancels the handle
 * kept from the latest request.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getMuscles

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.suspendCoroutine

class DefaultGetMusclesUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
) :
    GetMusclesUseCase {

    /**
     * Handle from the most recent repository request; each execute call overwrites it.
     */
    private var cancellableTask: CancellableTask? = null

    override suspend fun execute(token: String): List<ExerciseMuscle> {
        return suspendCoroutine { cont ->
            cancellableTask = exerciseRepository.muscles(token) { result: Result<List<ExerciseMuscle>> ->
                result.onSuccess {
                    // The cache is written before resuming, so cachedMuscles can return the new
                    // list as soon as execute returns.
                    cacheDataManager.setMuscles(it)
                }
                cont.resumeWith(result)
            }
        }
    }

    override fun cancelTask() {
        cancellableTask?.cancel()
    }

    override fun cachedMuscles(): List<ExerciseMuscle>? {
        return cacheDataManager.muscles()
    }
}
