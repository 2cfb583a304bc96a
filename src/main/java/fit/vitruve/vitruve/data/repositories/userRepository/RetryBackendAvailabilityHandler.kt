/*
 * Receives the backend availability answer for a migration call. When the backend is unreachable
 * it fails the callback with BackendServerUnreachable and never sends the call. Otherwise it
 * enqueues the call with RetryMigrationCallback, which delivers the outcome.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class RetryBackendAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(backendIsConnectable: Boolean) {
        if (!backendIsConnectable) {
            callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(RetryMigrationCallback(callback))
        }
    }
}
