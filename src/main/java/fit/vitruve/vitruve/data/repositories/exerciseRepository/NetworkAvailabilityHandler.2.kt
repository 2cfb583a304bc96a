/*
 * Continues a download once backend reachability is known: a false answer reports the backend as
 * unreachable through the callback, and a true answer enqueues the call so
 * DownloadResponseCallback delivers the outcome.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class NetworkAvailabilityHandler(
    private val callback: (result: Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (!result) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(DownloadResponseCallback(callback))
    }

}
