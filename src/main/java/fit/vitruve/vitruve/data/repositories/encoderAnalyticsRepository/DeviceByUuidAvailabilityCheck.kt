package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

/**
 * Runs with the backend availability result. The call is enqueued only when available, so the
 * callback gets one result either way.
 */
class DeviceByUuidAvailabilityCheck(
    /**
     * Function to call.
     */
    private val callback: Function1<Result<EncoderEntity?>, Unit>,

    /**
     * Retrofit Call to enqueue with the provided [callback].
     */
    private val call: Call<EncoderEntity>,
) : (Boolean) -> Unit {

    /**
     * Implement an override of (Boolean) -> Unit function to verify the
     * availability, and accordingly enqueue the [call] or report the backend
     * as unreachable to the [callback].
     */
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )

            // Without this return the call would also be enqueued and the callback would fire
            // twice.
            return
        }

        call.enqueue(DeviceByUuidEncoderEntityCallback(callback = callback))
    }
}
