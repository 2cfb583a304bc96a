package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

/**
 * Callback for backend availability check when creating an exercise
 *
 * This callback is used to check if the backend server is available before creating an exercise.
 * If the backend server is not available, the callback will call the original callback with a failure
 * and a connection error.
 *
 * @property callback The callback to be called with the result of the exercise creation.
 * @property call The call to be executed if the backend server is available.
 */
class NetworkAvailabilityCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {

    /**
     * When the check reports false, the request is never sent and the caller gets
     * BackendServerUnreachable. Otherwise the given call is enqueued once, with
     * ExerciseCreateCallback delivering the result, so the caller's callback runs exactly once on
     * either path.
     */
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
            )
        } else {
            // Create callback to handle the response
            val responseCallback = ExerciseCreateCallback(callback)
            // Enqueue the call
            call.enqueue(responseCallback)
        }
    }
}
