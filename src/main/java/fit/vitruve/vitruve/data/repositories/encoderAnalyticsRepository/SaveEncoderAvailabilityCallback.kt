/*
 * Handles the availability check before saving an encoder. If the backend is unreachable, the
 * callback fails with a BackendServerUnreachable connection error and the call is never sent.
 * Otherwise the call is enqueued with a SaveEncoderResponseCallback that reports the outcome.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class SaveEncoderAvailabilityCallback(private val callback: (Result<EncoderEntity>) -> Unit, private val call: Call<EncoderEntity>) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(SaveEncoderResponseCallback(callback))
        }
    }
}
