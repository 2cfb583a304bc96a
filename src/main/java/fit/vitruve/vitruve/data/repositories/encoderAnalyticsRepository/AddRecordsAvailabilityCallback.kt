/*
 * Connects an availability check to the upload request: once told whether the backend can be
 * reached, it either sends the held call or reports the failure to the result callback.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

/**
 * Function which will be used to receive availability results.
 */
class AddRecordsAvailabilityCallback(
    private val callback: (Result<Any>) -> Unit,
    private val call: Call<ResponseBody>
): (Boolean) -> Unit {

    override operator fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            val responseCallback = AddRecordsResponseCallback(callback)
            // Sending is asynchronous, and AddRecordsResponseCallback turns the outcome into a
            // Result for this same callback.
            call.enqueue(responseCallback)
        } else {
            // The call is not enqueued on this path, so the callback gets BackendServerUnreachable
            // instead.
            callback(
                Result.failure<ResponseBody>(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        }
    }
}
