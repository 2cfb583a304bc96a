/*
 * Handles the reply to a backend availability check by either failing the caller's callback with
 * BackendServerUnreachable or sending the request asynchronously.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class AvailabilityEnqueuer(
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
            // Returning here means the call is never enqueued, so the callback receives only this
            // one failure.
            return
        } else {
            // TrainingSetsCallback converts the HTTP outcome into a Result and passes it to the
            // same callback.
            call.enqueue(TrainingSetsCallback(callback))
        }
    }
}
