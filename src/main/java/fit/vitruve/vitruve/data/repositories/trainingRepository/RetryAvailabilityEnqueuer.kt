/*
 * Handles the reply to a backend availability check by either failing the callback with
 * BackendServerUnreachable or enqueuing the request.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class RetryAvailabilityEnqueuer(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            // With the server reported unreachable, the request is never sent.
            return
        } else {
            // In this variant, RetryTrainingSetsCallback reports the HTTP outcome to the callback.
            call.enqueue(RetryTrainingSetsCallback(callback))
        }
    }
}
