package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

/**
 * Handles measuring server availability.
 *
 * @property callback The original request callback to complete if the server is not accessible.
 * @property call The call made to the backend upon measuring availability.
 */
internal class GetDeviceByUuidAfterRefreshAvailabilityHandler(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val call: Call<EncoderEntity>,
) : (Boolean) -> Unit {

    /**
     * An unreachable server fails at once and the call is left unsent. Otherwise the result
     * arrives asynchronously through GetDeviceByUuidAfterRefreshCallback.
     */
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val networkError = NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable,
            )

            return callback(Result.failure(networkError))
        }

        val requestCallback = GetDeviceByUuidAfterRefreshCallback(callback = callback)

        // A Retrofit call can be enqueued only once, so this handler must run at most once per
        // call.
        call.enqueue(requestCallback)
    }
}
