/*
 * Runs with the backend availability result. When the backend is unreachable it reports
 * BackendServerUnreachable and never sends the delete call. Otherwise it enqueues the call with
 * DeleteUserResponseCallback, which reports the outcome.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class DeleteUserConnectionCheck(
    private val callback: (Result<Unit>) -> Unit,
    private val vitruveEnqueue: Call<Unit>,
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        vitruveEnqueue.enqueue(DeleteUserResponseCallback(callback))
    }

}
