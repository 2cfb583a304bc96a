/*
 * Runs as the continuation of a backend availability check. If the backend is reported
 * unreachable, it fails the caller's lambda without sending anything. Otherwise it enqueues the
 * prepared call, with EditNoCustomExerciseCallback handling the reply.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

class EditNoCustomExerciseEnqueue(private val callback: (Result<ExerciseDto>) -> Unit,
                                  private val thisCall: Call<ExerciseDto>): (Boolean) -> Unit{
    override fun invoke(backendAvailable: Boolean) {
        if(!backendAvailable){
            callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable)))
            return
        }
        thisCall.enqueue(EditNoCustomExerciseCallback(callback))
    }
}
