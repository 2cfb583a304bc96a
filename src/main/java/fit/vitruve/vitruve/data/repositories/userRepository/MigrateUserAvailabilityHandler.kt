/*
 * Bridges the backend availability check to the migration request: an unavailable backend fails
 * the callback with a BackendServerUnreachable connection error, otherwise the given call is
 * enqueued and its response reported to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class MigrateUserAvailabilityHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }
        call.enqueue(MigrateUserResponseCallback(callback))
    }
}
