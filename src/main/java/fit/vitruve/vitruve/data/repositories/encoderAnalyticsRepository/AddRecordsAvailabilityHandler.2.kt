/*
 * Acts on a backend availability check for a prepared add-records call. On false it reports an
 * unreachable-server connection error; on true it enqueues the call with a callback that maps the
 * response.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call
import okhttp3.ResponseBody

class AddRecordsAvailabilityHandler(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>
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

            // Returning here keeps the call from being enqueued, so the callback receives one
            // result.
            return
        }

        call.enqueue(AddRecordsResponseCallback(callback))
    }
}
