/*
 * Reports the outcome of a delete call once backend availability is known. If the server is
 * unreachable, it fails the callback with BackendServerUnreachable and sends nothing. Otherwise it
 * enqueues the call, and DeleteTrainingsForDayResponseCallback delivers the result.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class DeleteTrainingsForDayAfterRefreshAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            return callback(Result.failure(error))
        }

        call.enqueue(DeleteTrainingsForDayResponseCallback(callback))
    }
}
