/*
 * Bridges a backend availability check to the device request: when the backend is reachable it
 * sends the prepared Retrofit call, otherwise it fails the callback without sending anything.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class AvailabilityCallback(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val call: Call<EncoderEntity>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        // Responses and transport errors are turned into results by EncoderEntityCallback.
        val responseCallback = EncoderEntityCallback(callback = callback)
        call.enqueue(responseCallback)
    }
}
