/*
 * Connects a backend availability check to the migration request: if the server is reachable, the
 * prepared call is enqueued; otherwise the request fails at once.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class MigrateUserAvailabilityCallback(private val callback: (Result<Any>) -> Unit, private val call: Call<Unit>) :
    (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            // The call is never enqueued when the backend is unreachable.
            return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }

        return call.enqueue(MigrateUserResponseCallback(callback))
    }
}
