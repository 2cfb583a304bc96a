package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity

/**
 * Every operation takes a token, reports its outcome once through callback, and returns a
 * CancellableTask for the request (null when the request could not be built; callback then has
 * the failure).
 */
interface EncoderAnalyticsRepository {
    fun saveEncoderToServer(
        token: String,
        encoderEntity: EncoderEntity,
        callback: (Result<EncoderEntity>) -> Unit
    ): CancellableTask?
    /**
     * addRecords and addRepetitions target a single encoder by encoderId. They deliver the raw
     * response body instead of a parsed entity.
     */
    fun addRecords(
        token: String,
        addRecordsEntity: AddRecordsEntity,
        encoderId: String,
        callback: (Result<ResponseBody>) -> Unit
    ): CancellableTask?
    fun addRepetitions(
        token: String,
        repetitionsCountEntity: RepetitionsCountEntity,
        encoderId:String,
        callback: (Result<ResponseBody>) -> Unit
    ):CancellableTask?
    fun getDeviceByUuid(
        token: String,
        uuid: String,
        callback: (Result<EncoderEntity>) -> Unit
    ): CancellableTask?
}
