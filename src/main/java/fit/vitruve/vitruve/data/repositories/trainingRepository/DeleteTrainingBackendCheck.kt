/*
 * Runs after a backend availability check: a false result fails the callback with
 * BackendServerUnreachable and leaves the call unsent, while a true result enqueues it with
 * DeleteTrainingCallback mapping the response.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class DeleteTrainingBackendCheck(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(DeleteTrainingCallback(callback))
    }
}
