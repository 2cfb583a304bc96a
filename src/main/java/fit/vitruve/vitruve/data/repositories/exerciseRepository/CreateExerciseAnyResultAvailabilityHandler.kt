/*
 * Gates the create-exercise request on a backend availability check. Invoked with false, it fails
 * the callback with a BackendServerUnreachable connection error. Invoked with true, it enqueues
 * the prepared call, and CreateExerciseAnyResultCallback delivers the outcome to the same
 * callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import kotlin.Result
import retrofit2.Call

class CreateExerciseAnyResultAvailabilityHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            // Returning here means the call is never enqueued when the backend is unreachable.
            return callback.invoke(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
            )
        }
        // Responses are mapped by CreateExerciseAnyResultCallback.
        call.enqueue(
            CreateExerciseAnyResultCallback(
                callback = callback
            )
        )
    }
}
