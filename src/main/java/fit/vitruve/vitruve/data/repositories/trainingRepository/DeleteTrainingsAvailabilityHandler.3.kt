package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

/**
 * Runs once the availability check answers; the call is enqueued only when the backend is
 * reachable.
 */
class DeleteTrainingsAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            // If the backend server is not available, return failure and stop further execution
            val networkError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            // An unreachable backend ends here with one failure, and the call is never sent.
            callback(Result.failure(networkError))
            return
        }
        val newCallback = DeleteTrainingsCallback(callback)
        // If the server is available, proceed with the call
        call.enqueue(newCallback)
    }
}
