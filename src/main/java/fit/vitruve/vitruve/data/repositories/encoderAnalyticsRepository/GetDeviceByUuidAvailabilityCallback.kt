/*
 * Acts as the reachability callback for the get-device-by-UUID request. It reports
 * BackendServerUnreachable without sending anything, or enqueues the call with
 * GetDeviceByUuidEnqueueCallback, which answers the same callback.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class GetDeviceByUuidAvailabilityCallback(
    private val callback: (Result<EncoderEntity?>) -> Unit,
    private val call: Call<EncoderEntity>
) : (Boolean) -> Unit {
    override fun invoke(isServerReachable: Boolean) {
        if (!isServerReachable) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure<EncoderEntity>(error))
            return
        }
        call.enqueue(GetDeviceByUuidEnqueueCallback(callback))
    }
}
