/*
 * Acts on the result of a backend availability check. If the backend is unreachable, it reports
 * BackendServerUnreachable. Otherwise it enqueues the prepared spreadsheet call, whose response
 * SpreadsheetResponseCallback handles.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.SpreadsheetContent

import retrofit2.Call

internal class SpreadsheetAvailabilityCallback(
    private val callback: (Result<SpreadsheetContent>) -> Unit,
    private val call: Call<SpreadsheetContent>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            // Returning here means an unreachable backend never sends a request or calls the
            // callback a second time.
            return
        }

        call.enqueue(SpreadsheetResponseCallback(callback))
    }
}
