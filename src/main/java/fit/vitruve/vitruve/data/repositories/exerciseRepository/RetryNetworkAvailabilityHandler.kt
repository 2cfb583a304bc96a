/*
 * Reachability step of the retry path. When the availability check answers false, the callback
 * gets a BackendServerUnreachable failure and the call is never sent. Otherwise the call is
 * enqueued so RetryDownloadResponseCallback maps its response.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class RetryNetworkAvailabilityHandler(
    private val callback: (result: Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (!result) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(RetryDownloadResponseCallback(callback))
    }

}
