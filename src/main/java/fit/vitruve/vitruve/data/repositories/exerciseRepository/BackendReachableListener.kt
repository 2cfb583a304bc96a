/*
 * Receives the result of a backend reachability check and either fails the callback with
 * BackendServerUnreachable or enqueues the prepared edit call, whose reply
 * EditCustomExerciseCallback then turns into a Result for the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

internal class BackendReachableListener(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val vitruveEnqueue: Call<ExerciseDto>
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (!success) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            return
        }
        vitruveEnqueue.enqueue(EditCustomExerciseCallback(callback))
    }
}
