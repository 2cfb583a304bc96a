/*
 * Reports a BackendServerUnreachable connection error when the backend availability check fails;
 * otherwise it enqueues the Retrofit call so ResponseCallback maps the response into the same
 * callback.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class AvailabilityHandler(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val call: Call<EncoderEntity>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        // Returning early keeps the call from being enqueued, so callback receives only this
        // failure.
        if (!available) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(ResponseCallback(callback))
    }
}
