/*
 * Acts on the answer to a backend availability check: when the server is unreachable it reports a
 * connection failure to the caller, otherwise it sends the prepared spreadsheet request.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.SpreadsheetContent

import retrofit2.Call

internal class SpreadsheetNetworkAvailabilityCallback(
    private val callback: (result: Result<SpreadsheetContent>) -> Unit,
    private val call: Call<SpreadsheetContent>
): (Boolean) -> Unit {
    override fun invoke(isBackendServerAvailable: Boolean) {
        if(!isBackendServerAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else call.enqueue(
            SpreadsheetResponseCallback(
                callback = callback
            )
        )
    }
}
