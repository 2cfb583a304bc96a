/*
 * Receives the backend reachability answer. If the backend is unreachable, it fails the delete
 * with BackendServerUnreachable. Otherwise it enqueues the prepared call, and
 * DeleteUserExerciseRetryCallback maps the outcome for the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class DeleteUserExerciseRetryEnqueuer(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override operator fun invoke(isReachable: Boolean) {
        if (!isReachable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
            // Returning here stops an unreachable backend from also enqueuing the call, so the
            // callback gets a single result.
            return
        }
        call.enqueue(DeleteUserExerciseRetryCallback(callback))
    }
}
