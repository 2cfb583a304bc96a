/*
 * Runs a prepared migration call only when the backend availability result is true. Otherwise it
 * reports BackendServerUnreachable and never sends the call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class AvailabilityCheckHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }
        // MigrationResponseCallback turns the later reply or transport failure into the single
        // result passed to callback.
        call.enqueue(MigrationResponseCallback(callback))
    }
}
