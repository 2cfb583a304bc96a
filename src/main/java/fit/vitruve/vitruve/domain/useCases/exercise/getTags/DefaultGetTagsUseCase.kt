/*
 * Wraps the repository's callback-based tag request in a suspending call that resumes with the
 * repository's result unchanged, success or failure, and caches nothing.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getTags

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import kotlin.coroutines.suspendCoroutine

class DefaultGetTagsUseCase(
    private val exerciseRepository: ExerciseRepository
) : GetTagsUseCase {

    /**
     * Keeps the latest request handle so cancelTask can cancel it; a new execute replaces it.
     */
    private var cancellableTask: CancellableTask? = null

    override suspend fun execute(token: String): ExerciseTag {
        return suspendCoroutine { cont ->
            cancellableTask = exerciseRepository.tags(token) { result: Result<ExerciseTag> ->
                cont.resumeWith(result)
            }
        }
    }

    override fun cancelTask() {
        cancellableTask?.cancel()
    }
}
