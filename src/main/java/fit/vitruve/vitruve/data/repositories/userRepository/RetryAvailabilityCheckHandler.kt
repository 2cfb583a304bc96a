/*
 * Sends a prepared migration call only when the availability result is true; otherwise it reports
 * BackendServerUnreachable and the call stays unsent.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class RetryAvailabilityCheckHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }
        // The callback gets exactly one result, from either the early return above or this
        // response callback.
        call.enqueue(MigrationResponseCallback(callback))
    }

}
