/*
 * Continues a migration request once backend availability is known. A reachable backend gets the
 * held call enqueued with a MigrationResponseCallback. An unreachable one fails the callback with
 * BackendServerUnreachable and sends nothing.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class MigrationAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(backendAvailable: Boolean) {
        if (backendAvailable) call.enqueue(MigrationResponseCallback(callback))
        else callback(
            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
        )
    }
}
