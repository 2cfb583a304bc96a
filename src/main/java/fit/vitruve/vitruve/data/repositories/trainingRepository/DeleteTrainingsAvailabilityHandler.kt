/*
 * Serves as the callback for a backend availability check: if the server is unreachable it reports
 * a connection failure right away, otherwise it sends the prepared delete call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class DeleteTrainingsAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // Returning here means the call is never enqueued, so the callback receives only this
        // failure.
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(DeleteTrainingsResponseCallback(callback))
    }
}
