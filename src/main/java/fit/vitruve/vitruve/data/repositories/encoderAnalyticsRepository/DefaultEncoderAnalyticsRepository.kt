package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.squareup.okhttp.ResponseBody

import fit.vitruve.vitruve.data.dataSources.encoderAnalyticsDataSource.EncoderAnalyticsDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.utils.RetrofitUtils

/**
 * Every method hands its token and callback to retrofitUtils.createTask, together with a lambda
 * that makes the data source call; this class only maps arguments onto that call.
 */
class DefaultEncoderAnalyticsRepository(
  private val retrofitUtils: RetrofitUtils,
  private val encoderAnalyticsDataSource: EncoderAnalyticsDataSource
) : EncoderAnalyticsRepository {

  // createTask checks the network, refreshes the token on 401/5xx and retries the call with the new token
  override fun getDeviceByUuid(
    token: String,
    uuid: String?,
    callback: (Result<EncoderEntity>) -> Unit
  ): CancellableTask? {
    // The header is built from the lambda's bearerToken, not from token, so the data source always
    // gets whichever token createTask passes in.
    return retrofitUtils.createTask(token, callback) { bearerToken ->
      encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(bearerToken).toString(), uuid)
    }
  }

  override fun saveEncoderToServer(
    token: String,
    encoderEntity: EncoderEntity,
    callback: (Result<EncoderEntity>) -> Unit
  ): CancellableTask? {
    return retrofitUtils.createTask(token, callback) { bearerToken ->
      encoderAnalyticsDataSource.createDevice(BearerToken(bearerToken).toString(), encoderEntity)
    }
  }

  override fun addRecords(
    token: String,
    addRecordsEntity: AddRecordsEntity,
    encoderId: String?,
    callback: (Result<ResponseBody>) -> Unit
  ): CancellableTask? {
    // The data source takes encoderId before the body, the reverse of this method's parameter
    // order.
    return retrofitUtils.createTask(token, callback) { bearerToken ->
      encoderAnalyticsDataSource.addRecords(BearerToken(bearerToken).toString(), encoderId, addRecordsEntity)
    }
  }

  override fun addRepetitions(
    token: String,
    repetitionsCountEntity: RepetitionsCountEntity,
    encoderId: String?,
    callback: (Result<ResponseBody>) -> Unit
  ): CancellableTask? {
    return retrofitUtils.createTask(token, callback) { bearerToken ->
      encoderAnalyticsDataSource.addRepetitions(
        BearerToken(bearerToken).toString(),
        encoderId,
        repetitionsCountEntity
      )
    }
  }
}
