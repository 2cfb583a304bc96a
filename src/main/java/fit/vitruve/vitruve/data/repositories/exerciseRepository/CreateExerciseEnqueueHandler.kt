/*
 * Runs an exercise-creation call only if the backend availability check passes. Given false, it
 * reports BackendServerUnreachable to the callback and never sends the call; given true, it
 * enqueues the call with CreateExerciseResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

internal class CreateExerciseEnqueueHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val thisVitruveEnqueue: Call<ExerciseDto>
) : (Boolean) -> Unit {
    
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        thisVitruveEnqueue.enqueue(CreateExerciseResponseCallback(callback))
    }
    
}
