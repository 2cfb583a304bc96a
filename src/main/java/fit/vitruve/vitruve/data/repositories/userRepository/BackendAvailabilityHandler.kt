package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * Availability-check result for the migration call. An unreachable backend fails through callback;
 * otherwise the call is sent with MigrateUserCallback.
 */
internal class BackendAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(backendIsConnectable: Boolean) {
        if (!backendIsConnectable) {
            callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(MigrateUserCallback(callback))
        }
    }
}
