/*
 * Turns a backend-availability flag into either an immediate connection error or an enqueued
 * request.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call
import retrofit2.Callback

internal class BackendReachabilityHandler(
    private val callback: (Result<EncoderEntity?>) -> Unit,
    private val call: Call<EncoderEntity?>
) :
    (Boolean) -> Unit {
    /**
     * When the backend is unreachable the call is never sent and the callback gets
     * BackendServerUnreachable. Otherwise the call is enqueued, and DeviceByUuidResponseCallback
     * maps its outcome into the same callback.
     */
    override fun invoke(isAvailable: Boolean) {
        if (isAvailable.not()) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            val responseCallback: Callback<EncoderEntity?> = DeviceByUuidResponseCallback(callback)
            call.enqueue(responseCallback)
        }


    }

}
