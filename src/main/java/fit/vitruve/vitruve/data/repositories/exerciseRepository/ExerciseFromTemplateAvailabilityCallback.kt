/*
 * Runs a prepared create-from-template call only if the backend was reported reachable, and
 * otherwise fails the callback with a connection error.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class ExerciseFromTemplateAvailabilityCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                .let { Result.failure<ExerciseDto>(it) }
                .also(callback)
            // The return keeps the call from being enqueued, so the callback is not also reached
            // through a response handler.
            return
        }
        ExerciseFromTemplateCallback(callback).let(call::enqueue)
    }
}
