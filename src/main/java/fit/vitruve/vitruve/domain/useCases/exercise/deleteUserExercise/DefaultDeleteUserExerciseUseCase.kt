/*
 * Deletes a user exercise through the repository's callback API, suspending until it answers. Each
 * call cancels the previously stored task before starting and then stores the new handle so
 * cancelTask can reach it. Success returns Unit, failure is thrown from execute, and hardDelete is
 * passed to the repository unchanged.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.deleteUserExercise

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultDeleteUserExerciseUseCase(
    private val exerciseRepository: ExerciseRepository
) : DeleteUserExerciseUseCase {
    private var cancellableTask: CancellableTask? = null

    override suspend fun execute(token: String, exerciseId: String, hardDelete: Boolean) {
        cancelTask()
        return suspendCoroutine { cont ->
            cancellableTask = exerciseRepository.deleteUserExercise(
                token = token,
                exerciseId = exerciseId,
                hardDelete = hardDelete
            ) { result ->
                result.onSuccess {
                    cont.resume(Unit)  // Return Unit on success
                }
                result.onFailure {
                    cont.resumeWithException(it)  // Handle failure
                }
            }
        }
    }


    override fun cancelTask() {
        cancellableTask?.cancel()
    }
}
