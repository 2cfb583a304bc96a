/*
 * Bridges an availability check to the spreadsheet request: when the backend is reported
 * unreachable it fails the result callback at once, otherwise it hands the prepared call to
 * SpreadsheetContentCallback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.SpreadsheetContent

import kotlin.Result

import retrofit2.Call

class AvailabilityCallback(
    private val callback: (Result<SpreadsheetContent>) -> Unit,
    private val call: Call<SpreadsheetContent>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val getSpreadsheetError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(getSpreadsheetError))
        } else {
            // The call is only enqueued here, so no request is sent when the check fails.
            call.enqueue(
                SpreadsheetContentCallback(callback = callback)
            )
        }
    }
}
