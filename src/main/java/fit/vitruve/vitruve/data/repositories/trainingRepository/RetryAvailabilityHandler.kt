/*
 * Gates a retried finish-training call on backend availability. When the backend is unreachable it
 * fails with BackendServerUnreachable without sending anything. Otherwise it enqueues the call
 * asynchronously, with RetryResponseCallback turning the response into the caller's Result.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class RetryAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val failure = NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable
            )
            callback(Result.failure(failure))
            // The return ends handling here, so a failed check never sends the request.
            return
        } else {
            call.enqueue(
                RetryResponseCallback(callback)
            )
        }
    }
}
