/*
 * Continues a retried add-records request after the availability check, failing at once or sending
 * the call.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class AddRecordsRetryAvailabilityCheck(
    private val callback: (Result<Any>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        // When the backend is unreachable, the callback fails with BackendServerUnreachable and
        // nothing is enqueued.
        if (!available) {
            val pingError =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(pingError))
            return
        }
        val retryCallback =
            AddRecordsRetryResponseCallback(
                callback
            )
        // Sending is asynchronous, and the result reaches the callback later through
        // AddRecordsRetryResponseCallback.
        call.enqueue(retryCallback)
    }
}
