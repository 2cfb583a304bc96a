/*
 * Continues a retried request once backend availability is known. A reachable backend gets the
 * held call enqueued with a RetryResponseCallback. An unreachable one fails the callback with
 * BackendServerUnreachable and sends nothing.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class RetryAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(backendAvailable: Boolean) {
        if (backendAvailable) call.enqueue(RetryResponseCallback(callback))
        else callback(
            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
        )
    }
}
