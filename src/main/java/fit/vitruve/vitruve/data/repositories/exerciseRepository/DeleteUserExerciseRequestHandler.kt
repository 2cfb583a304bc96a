package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * Callback for handling the backend availability check before deleting a user exercise.
 *
 * @property callback A callback function that is invoked with the result of the operation.
 * @property call A Retrofit Call object that will be enqueued if the backend is available.
 */
class DeleteUserExerciseRequestHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {

    /**
     * The backend availability check runs first, and this handler receives its result.
     */
    override fun invoke(isAvailable: Boolean) {
        // When the backend is unreachable, the delete call is never enqueued, and the callback
        // gets BackendServerUnreachable instead of a server response.
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            // Proceed with the enqueue if backend is available
            call.enqueue(DeleteUserExerciseResponseCallback(callback))
        }
    }
}
