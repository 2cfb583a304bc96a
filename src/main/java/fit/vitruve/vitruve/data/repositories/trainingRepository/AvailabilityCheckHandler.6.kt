/*
 * Reacts to a backend availability check for a training-sets update: if the backend is unreachable
 * it fails the callback with BackendServerUnreachable; otherwise it enqueues the prepared call
 * with UpdateTrainingSetsCallback, which reports the outcome to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class AvailabilityCheckHandler(private val callback: (Result<Unit>) -> Unit, private val call: Call<Unit>) :
    (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        when (isAvailable) {
            false -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        connectionFailure = ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            else -> call.enqueue(UpdateTrainingSetsCallback(callback))
        }
    }
}
