/*
 * Serves as the callback for a backend availability check: when the backend is reachable it
 * enqueues the prepared encoder lookup call with a response handler; otherwise it reports a
 * BackendServerUnreachable connection error to the caller's result callback.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class EncoderConnectionCheck(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val call: Call<EncoderEntity>
) : (Boolean) -> Unit {

    override fun invoke(isBackendAvailable: Boolean) {
        when(isBackendAvailable) {
            true -> call.enqueue(EncoderDeviceResponseCallback(callback))
            else -> callback.invoke(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        }
    }
}
