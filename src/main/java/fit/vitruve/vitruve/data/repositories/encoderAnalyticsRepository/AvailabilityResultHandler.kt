/*
 * Acts on the backend availability check: false fails the request with BackendServerUnreachable,
 * and true enqueues the prepared call so its response reaches the same callback through
 * RepetitionsResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import okhttp3.ResponseBody
import retrofit2.Call

class AvailabilityResultHandler(private val callback: (Result<ResponseBody>) -> Unit, private val call: Call<ResponseBody>) :
    (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            val failure: NetworkServiceError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable);
            callback(Result.failure(failure))
        } else {
            // Nothing is sent until availability is confirmed.
            call.enqueue(RepetitionsResponseCallback(callback))
        }
    }
}
