/*
 * Gates an already-built create-exercise call on the result of a backend availability check. If
 * the backend is unavailable, it reports BackendServerUnreachable to the callback without sending
 * anything. Otherwise it enqueues the call, and CreateExerciseCallback maps the response.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class AvailabilityCheckCallback(private val callback: (Result<ExerciseDto>) -> Unit, private val call: Call<ExerciseDto>): (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(CreateExerciseCallback(callback))
    }
}
