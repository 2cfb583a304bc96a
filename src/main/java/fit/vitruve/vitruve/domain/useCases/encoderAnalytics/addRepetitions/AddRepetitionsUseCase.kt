/*
 * Contract for posting a repetition count for an encoder, authorized by a token, and for
 * cancelling that pending request.
 */
package fit.vitruve.vitruve.domain.useCases.encoderAnalytics.addRepetitions

import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity

interface AddRepetitionsUseCase {
    suspend fun execute(
        token: String,
        repetitionsCountEntity: RepetitionsCountEntity,
        encoderId: String
    ): ResponseBody

    suspend fun cancelTask()
}
