/*
 * Describes, as a Retrofit service, the HTTP endpoints for device data: look up a device by uuid,
 * create a device, add repetition counts and post records. Every method sends the Authorization
 * header value exactly as the caller gives it. Each returns a Call that does nothing until the
 * caller executes or enqueues it.
 */
package fit.vitruve.vitruve.data.dataSources.encoderAnalyticsDataSource

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface EncoderAnalyticsDataSource {

    /**
     * Retrofit substitutes and URL-encodes the uuid into the path.
     */
    @GET("devices/uuid/{uuid}")
    fun getDeviceByUUid(
        @Header("Authorization") bearerToken: String,
        @Path("uuid") uuid: String,
    ): Call<EncoderEntity>

    @POST("devices")
    fun createDevice(
        @Header("Authorization") bearerToken: String,
        @Body encoderEntity: EncoderEntity,
    ): Call<EncoderEntity>

    /**
     * This call and addRecords return a raw ResponseBody, so no converter parses the reply. A
     * caller that reads the body must close it.
     */
    @PUT("devices/{deviceId}/addRepetitions")
    fun addRepetitions(
        @Header("Authorization") bearerToken: String,
        @Path("deviceId") deviceId: String,
        @Body repetitionsCountEntity: RepetitionsCountEntity,
    ): Call<ResponseBody>

    @POST("devices/{deviceId}/records")
    fun addRecords(
        @Header("Authorization") bearerToken: String,
        @Path("deviceId") deviceId: String,
        @Body addRecordsEntity: AddRecordsEntity,
    ): Call<ResponseBody>
}
