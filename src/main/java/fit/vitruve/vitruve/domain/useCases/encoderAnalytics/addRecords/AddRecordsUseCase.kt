/*
 * Declares a suspending upload of records for one encoder that returns the raw response body, plus
 * a way to cancel the pending request.
 */
package fit.vitruve.vitruve.domain.useCases.encoderAnalytics.addRecords

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity

interface AddRecordsUseCase {
    suspend fun execute(token: String, addRecordsEntity: AddRecordsEntity, encoderId: String): ResponseBody
    suspend fun cancelTask()
}
