/*
 * Receives the backend availability answer for an add-records request and either fails the
 * callback with an unreachable-server connection error or enqueues the prepared call, whose
 * response AddRecordsResponseCallback then handles.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class AddRecordsAvailabilityHandler(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>
): (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }

        call.enqueue(AddRecordsResponseCallback(callback))
    }

}
