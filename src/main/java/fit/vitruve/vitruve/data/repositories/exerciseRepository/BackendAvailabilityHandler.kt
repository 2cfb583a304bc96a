/*
 * Sends a prepared delete call only if the backend is reachable; otherwise it reports a
 * BackendServerUnreachable connection error and never sends the request.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class BackendAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
): (Boolean) -> Unit {
    override fun invoke(backendReachable: Boolean) {
        if (backendReachable) {
            // DeleteExerciseCallback turns the response or failure into the caller's Result.
            call.enqueue(DeleteExerciseCallback(callback))
        } else {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
    }
}
