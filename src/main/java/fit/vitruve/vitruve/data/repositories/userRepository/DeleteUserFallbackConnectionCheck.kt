/*
 * Availability gate for the fallback delete path. An unreachable backend fails with
 * BackendServerUnreachable without sending the call. Otherwise the call is enqueued with
 * DeleteUserFallbackResponseCallback, which reports the result.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class DeleteUserFallbackConnectionCheck(
    private val callback: (Result<Unit>) -> Unit,
    private val vitruveEnqueue: Call<Unit>,
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        vitruveEnqueue.enqueue(DeleteUserFallbackResponseCallback(callback))
    }

}
