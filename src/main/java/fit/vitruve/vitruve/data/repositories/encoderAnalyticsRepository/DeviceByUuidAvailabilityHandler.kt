/*
 * Forwards each availability flag unchanged to a new BackendReachabilityHandler built from the
 * same callback and call, so both handlers behave identically.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import retrofit2.Call

internal class DeviceByUuidAvailabilityHandler(
    private val callback: (Result<EncoderEntity?>) -> Unit,
    private val call: Call<EncoderEntity?>
) :
    (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        BackendReachabilityHandler(callback, call).invoke(isAvailable)
    }

}
