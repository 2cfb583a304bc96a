/*
 * Wraps the repository's callback-based template download as a suspending call. The call returns
 * once the callback reports success and throws the callback's exception on failure. cancel stops
 * the latest download through its stored handle.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.downloadExerciseTemplate

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultDownloadExerciseTemplateUseCase(
    private val exerciseRepository: ExerciseRepository,
) : DownloadExerciseTemplateUseCase {
    
    /**
     * Each execute call sets this and the next call replaces it. It is null before the first call,
     * so cancel does nothing until then.
     */
    private var cancellableTask: CancellableTask? = null
    
    override suspend fun execute(token: String, userId: String, templateFirebaseId: String) = suspendCoroutine<Unit> { continuation ->
        cancellableTask = exerciseRepository.downloadExercise(token, userId, templateFirebaseId) { result ->
            if (result.isSuccess) {
                continuation.resume(Unit)
            }
            
            result.exceptionOrNull()?.let {
                continuation.resumeWithException(it)
            }
        }
    }
    
    override fun cancel() {
        cancellableTask?.cancel()
    }
}
