/*
 * Connects an availability check to the retry upload: if the backend can be reached, it sends the
 * held call; otherwise it reports the failure to the result callback without sending anything.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

/**
 * Function which will be used to receive availability results.
 */
class AddRecordsRetryAvailabilityCallback(
    private val callback: (Result<Any>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {

    override operator fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            val responseCallback = AddRecordsRetryResponseCallback(callback)
            // The reply is mapped by AddRecordsRetryResponseCallback, which reports to the same
            // callback given here.
            call.enqueue(responseCallback)
        } else {
            // The call stays unsent, and the callback receives BackendServerUnreachable.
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
