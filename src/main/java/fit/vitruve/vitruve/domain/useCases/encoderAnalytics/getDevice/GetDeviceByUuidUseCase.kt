/*
 * Contract for fetching an encoder device by uuid with a token, and for cancelling the pending
 * fetch.
 */
package fit.vitruve.vitruve.domain.useCases.encoderAnalytics.getDevice

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity

interface GetDeviceByUuidUseCase {
    suspend fun execute(token: String, uuid: String): EncoderEntity
    suspend fun cancelTask()
}
