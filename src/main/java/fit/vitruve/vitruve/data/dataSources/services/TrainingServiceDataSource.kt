/*
 * Declares the Retrofit endpoints for training records: listing and reading them, creating them,
 * updating sets, finishing and deleting them, plus personal records, recent repetitions and the
 * day spreadsheet. Each method takes the full Authorization header value and returns a Call that
 * the caller must execute or enqueue.
 */
package fit.vitruve.vitruve.data.dataSources.services

import fit.vitruve.vitruve.data.models.training.RepetitionDto
import fit.vitruve.vitruve.data.models.training.SpreadsheetContent
import fit.vitruve.vitruve.data.models.training.TrainingDto
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import fit.vitruve.vitruve.data.models.training.TrainingsToDeleteDto
import fit.vitruve.vitruve.data.models.training.UpdateTrainingSetsDto
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
import java.math.BigDecimal
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface TrainingServiceDataSource {

    /**
     * Retrofit leaves a null from, to, page or limit out of the URL, while descending is always
     * sent; the exerciseUniqueName argument fills the exerciseId query parameter.
     */
    @GET("trainingRecords")
    @Headers("Accept: application/json")
    fun trainings(
        @Header("Authorization") bearerToken: String,
        @Query("exerciseId") exerciseUniqueName: String,
        @Query("from") fromDateInSeconds: Long?,
        @Query("to") toDateInSeconds: Long?,
        @Query("page") page: Int?,
        @Query("limit") limit: Int?,
        @Query("descending") descendingOrder: Boolean
    ): Call<List<TrainingDto>>

    @GET("trainingRecords/{trainingRecordId}")
    @Headers("Accept: application/json")
    fun training(
        @Header("Authorization") bearerToken: String,
        @Path("trainingRecordId") trainingId: String,
    ): Call<TrainingWithSetsDto>

    /**
     * Returns a CreatedTrainingDto rather than the TrainingDto that the list call gives.
     */
    @POST("trainingRecords")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun createTraining(
        @Header("Authorization") bearerToken: String,
        @Body training: NewTrainingDto
    ): Call<CreatedTrainingDto>

    /**
     * Deletion uses the userTrainings path rather than trainingRecords, which the reads and
     * creation use.
     */
    @DELETE("userTrainings/{trainingRecordId}")
    @Headers("Accept: application/json")
    fun deleteTraining(
        @Header("Authorization") bearerToken: String,
        @Path("trainingRecordId") trainingId: String
    ): Call<Unit>

    /**
     * Sends the DTO as JSON for the record's sets; the response body is discarded.
     */
    @PUT("trainingRecordSets/{trainingRecordId}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun updateTrainingSets(
        @Header("Authorization") bearerToken: String,
        @Path("trainingRecordId") trainingId: String,
        @Body updatedTrainingSetsData: UpdateTrainingSetsDto
    ): Call<Unit>

    @PUT("saveTrainingDay/{trainingRecordId}")
    @Headers("Accept: application/json")
    fun finishTraining(
        @Header("Authorization") bearerToken: String,
        @Path("trainingRecordId") trainingId: String
    ): Call<Unit>

    /**
     * recordField names which stored value to fetch and is passed unchanged as a query parameter.
     */
    @GET("exerciseRecord/{exerciseId}")
    @Headers("Accept: application/json")
    fun getUserPersonalRecordValue(
        @Header("Authorization") bearerToken: String,
        @Path("exerciseId") exerciseId: String,
        @Query("recordField") recordField: String
    ): Call<UserPersonalRecordValue>

    /**
     * exerciseUniqueName fills the exerciseId path segment. liftWeight is written with
     * BigDecimal.toString, so 82.50 goes out as weight=82.50 and keeps its trailing zero.
     */
    @GET("users/{userId}/exercise/{exerciseId}/lastThreeTrainings")
    @Headers("Accept: application/json")
    fun lastThreeHighestMeanPropulsiveVelocityRepetitions(
        @Header("Authorization") bearerToken: String,
        @Path("userId") userId: String,
        @Path("exerciseId") exerciseUniqueName: String,
        @Query("weight") liftWeight: BigDecimal
    ): Call<List<RepetitionDto>>

    /**
     * The first five query parameters are always sent; a null forcedMainVelocityMetric is left out.
     */
    @GET("userTrainings/trainingDaySpreadsheet")
    @Headers("Accept: application/json")
    fun getSpreadsheetForTrainingDay(
        @Header("Authorization") bearerToken: String,
        @Query("dayTimestampInSecondsMilliseconds") dayTimestampInSecondsMilliseconds: Long,
        @Query("exerciseUniqueName") exerciseUniqueName: String,
        @Query("languageCode") languageCode: String,
        @Query("units") spreadsheetUnit: String,
        @Query("onlyConcentric") onlyConcentric: Boolean,
        @Query("forcedMainVelocityMetric") forcedMainVelocityMetric: String?
    ): Call<SpreadsheetContent>

    /**
     * Deletes through a POST whose JSON body lists the trainings, not through DELETE; the response
     * body is discarded.
     */
    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST("userTrainings/deleteTrainingsForDay")
    fun deleteTrainingsForDay(
        @Header("Authorization") bearerToken: String,
        @Body trainingsToDelete: TrainingsToDeleteDto
    ): Call<Unit>

}
