/*
 * Contract for saving an encoder to the server with a token and cancelling that request.
 */
package fit.vitruve.vitruve.domain.useCases.encoderAnalytics.createDevice

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity

interface CreateDeviceUseCase {
    suspend fun execute(token: String, encoderEntity: EncoderEntity): EncoderEntity
    suspend fun cancelTask()

}
