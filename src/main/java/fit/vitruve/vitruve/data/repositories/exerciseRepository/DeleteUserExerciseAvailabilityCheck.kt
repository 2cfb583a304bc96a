package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * Delete user exercise availability check is used to check if the backend is available before calling delete user exercise
 *
 * @property callback the callback to send the result to
 * @property call the call to enqueue when the backend is available
 */
internal class DeleteUserExerciseAvailabilityCheck(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    /**
     * The request is enqueued only when the backend is reported available. Otherwise the caller
     * gets BackendServerUnreachable and no request is sent.
     */
    override fun invoke(result: Boolean) {
        when (result) {
            true -> call.enqueue(
                DeleteUserExerciseResponseCallback(
                    callback
                )
            )
            else -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
    }
}
