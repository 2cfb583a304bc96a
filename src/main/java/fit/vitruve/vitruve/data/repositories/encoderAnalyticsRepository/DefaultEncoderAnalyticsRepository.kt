package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.dataSources.encoderAnalyticsDataSource.EncoderAnalyticsDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.DeviceDataError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.utils.RetrofitUtils
import retrofit2.Call

/**
 * Every method hands retrofitUtils.createTask a lambda that makes the data source call, its
 * callback, and its endpoint's mapping from server message to typed error; this class only maps
 * arguments onto that call.
 */
class DefaultEncoderAnalyticsRepository(
  private val retrofitUtils: RetrofitUtils,
  internal val encoderAnalyticsDataSource: EncoderAnalyticsDataSource
) : EncoderAnalyticsRepository {

  // createTask checks the network, refreshes the token on 401/5xx and retries the call with the new token
  override fun getDeviceByUuid(
    token: String,
    uuid: String,
    callback: (Result<EncoderEntity>) -> Unit
  ): CancellableTask? {
    // The header is built from token; createTask's interceptor swaps in the current token before
    // the request leaves. No server message of this endpoint has a typed error.
    return retrofitUtils.createTask({
      encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(token).toString(), uuid)
    }, callback) { null }
  }

  override fun saveEncoderToServer(
    token: String,
    encoderEntity: EncoderEntity,
    callback: (Result<EncoderEntity>) -> Unit
  ): CancellableTask? {
    return retrofitUtils.createTask({
      encoderAnalyticsDataSource.createDevice(BearerToken(token).toString(), encoderEntity)
    }, callback, ::saveEncoderError)
  }

  override fun addRecords(
    token: String,
    addRecordsEntity: AddRecordsEntity,
    encoderId: String,
    callback: (Result<ResponseBody>) -> Unit
  ): CancellableTask? {
    // The data source takes encoderId before the body, the reverse of this method's parameter
    // order.
    return retrofitUtils.createTask({
      encoderAnalyticsDataSource.addRecords(BearerToken(token).toString(), encoderId, addRecordsEntity)
    }, callback) { null }
  }

  override fun addRepetitions(
    token: String,
    repetitionsCountEntity: RepetitionsCountEntity,
    encoderId: String,
    callback: (Result<ResponseBody>) -> Unit
  ): CancellableTask? {
    return retrofitUtils.createTask({
      encoderAnalyticsDataSource.addRepetitions(
        BearerToken(token).toString(),
        encoderId,
        repetitionsCountEntity
      )
    }, callback) { null }
  }

  // Sends addRepetitions again with newToken and returns the call in flight, so the family's
  // AddRepetitionsCallback can keep it in its callRef; the outcome goes to callback.
  internal fun _addRepetitions(
    newToken: String,
    encoderId: String,
    repetitionsCountEntity: RepetitionsCountEntity,
    callback: (Result<ResponseBody>) -> Unit
  ): Call<ResponseBody> =
    encoderAnalyticsDataSource.addRepetitions(BearerToken(newToken).toString(), encoderId, repetitionsCountEntity)
      .also { it.enqueue(RepetitionsResponseCallback(callback)) }

  // createDevice's server messages (uppercased by createTask) with a typed error; any other stays
  // InvalidResponse.
  private fun saveEncoderError(message: String): Throwable? = when (message) {
    ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue -> DeviceDataError.AlreadyExistsDeviceWithSameUUid()
    else -> null
  }
}
