/*
 * Gates a prepared exercise call on a backend availability check. If the server is reported
 * unreachable, the callback gets a BackendServerUnreachable connection error; otherwise the call
 * is enqueued and its response is mapped by CreateExerciseResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

class AvailabilityCheckCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
): (Boolean) -> Unit {
    override fun invoke(backendServerAvailable: Boolean) {
        if (!backendServerAvailable) {
            return callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
        }
        call.enqueue(CreateExerciseResponseCallback(callback))
    }
}
