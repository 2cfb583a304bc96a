/*
 * Continues an add-records request once backend availability is known, either failing at once or
 * sending the prepared Retrofit call.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class AddRecordsAvailabilityCheck(
    private val callback: (Result<Any>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        // When the backend is unreachable, the callback fails with BackendServerUnreachable and
        // the call is never enqueued.
        if (!available) {
            val addRecordsError =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(addRecordsError))
            return
        }
        val addRecordsResponse =
            AddRecordsResponseCallback(
                callback
            )
        // Sending is asynchronous, and the outcome arrives later through
        // AddRecordsResponseCallback.
        call.enqueue(addRecordsResponse)
    }
}
