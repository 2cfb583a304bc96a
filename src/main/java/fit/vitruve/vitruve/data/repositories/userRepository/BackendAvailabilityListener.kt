/*
 * Gates the migration call on backend reachability: a false flag reports BackendServerUnreachable
 * through the callback and sends nothing, while a true flag enqueues the call with
 * MigrateUserCallback, which later delivers the result.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

class BackendAvailabilityListener(
    private val callback: (Result<Unit>) -> Unit,
    private val call: retrofit2.Call<Unit>,
) : (Boolean) -> Unit {

    override fun invoke(isBackendAvailable: Boolean) {
        if (!isBackendAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            call.enqueue(MigrateUserCallback(callback))
        }
    }

}
