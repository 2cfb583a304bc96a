/*
 * Gates the create-exercise call on backend availability. When the backend is unavailable it fails
 * the callback with BackendServerUnreachable; otherwise it enqueues the call with a
 * CreateExerciseCallback that receives the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import kotlin.Result
import retrofit2.Call

class CreateExerciseAvailabilityHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // The early return means an unavailable backend never triggers the request.
        if (!isAvailable) {
            return callback.invoke(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
            )
        }
        call.enqueue(
            CreateExerciseCallback(
                callback = callback
            )
        )
    }
}
