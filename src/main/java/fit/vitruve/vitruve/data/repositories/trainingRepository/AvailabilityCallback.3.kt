/*
 * Handles a backend availability answer for a prepared training-deletion call: false fails the
 * result as an unreachable-server connection error, and true enqueues the call so
 * DeleteTrainingsCallback maps its response.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class AvailabilityCallback(
    private val callback: (Result<Unit>) -> Unit, private val call: Call<Unit>
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(DeleteTrainingsCallback(callback))
    }
}
