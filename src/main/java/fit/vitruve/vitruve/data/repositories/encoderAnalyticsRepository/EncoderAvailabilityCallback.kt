/*
 * Checks backend availability before sending the device creation request. An unreachable server
 * fails the result callback with BackendServerUnreachable; otherwise the prepared call is
 * enqueued, and EncoderCreateCallback delivers its outcome.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class EncoderAvailabilityCallback(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val call: Call<EncoderEntity>,
): (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
        else {
            val cb = EncoderCreateCallback(callback)
            call.enqueue(cb)
        }
    }
}
