/*
 * Declares the Retrofit endpoints for exercises: muscles, tags, templates and icons, the athlete's
 * exercise lists, and creating, editing, downloading from a template and deleting exercises. Every
 * method takes the full Authorization header value from the caller. Each returns a Call that does
 * nothing until it is executed or enqueued. JSON bodies are serialized and responses parsed by the
 * converter the Retrofit instance is built with, and Call<Unit> methods discard the response body.
 */
package fit.vitruve.vitruve.data.dataSources.services

import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ExerciseServiceDataSource {

    @GET("muscles")
    @Headers("Accept: application/json")
    fun muscles(@Header("Authorization") bearerToken: String): Call<List<ExerciseMuscle>>

    @GET("allExercisesCreatingThemIfNecessary")
    @Headers("Accept: application/json")
    fun athleteExercisesForTrainingHistory(@Header("Authorization") bearerToken: String): Call<List<ExerciseDto>>

    @GET("exerciseTemplates")
    @Headers("Accept: application/json")
    fun exercisesTemplates(@Header("Authorization") bearerToken: String): Call<List<ExerciseTemplateDto>>

    /**
     * Returns a single ExerciseTag, not a list like the other lookups.
     */
    @GET("tags/vitruve")
    @Headers("Accept: application/json")
    fun tags(@Header("Authorization") bearerToken: String): Call<ExerciseTag>

    /**
     * Paged: page and limit go out as query parameters, so page=2 and limit=20 give
     * ?page=2&limit=20.
     */
    @GET("exercises/icons")
    @Headers("Accept: application/json")
    fun icons(
        @Header("Authorization") bearerToken: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Call<List<ExerciseIconDto>>

    /**
     * Posts a NewExerciseDto to customExercises, whereas createExerciseFromTemplate posts a
     * NewExerciseFromTemplateDto to exercises; both return the created ExerciseDto.
     */
    @POST("users/{userId}/customExercises")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun createNewExercise(
        @Header("Authorization") bearerToken: String,
        @Path("userId") userId: String,
        @Body newExerciseDTO: NewExerciseDto
    ): Call<ExerciseDto>

    @POST("users/{userId}/exercises")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun createExerciseFromTemplate(
        @Header("Authorization") bearerToken: String,
        @Path("userId") userId: String,
        @Body newExerciseFromTemplateDto: NewExerciseFromTemplateDto
    ): Call<ExerciseDto>

    /**
     * Same response type as athleteExercisesForTrainingHistory but calls a different path.
     */
    @GET("exercisesCreatingThemIfNecessary")
    @Headers("Accept: application/json")
    fun athleteExercisesForTraining(@Header("Authorization") bearerToken: String): Call<List<ExerciseDto>>

    @GET("exercises/{exerciseId}")
    @Headers("Accept: application/json")
    fun exercise(
        @Header("Authorization") bearerToken: String,
        @Path("exerciseId") exerciseId: String
    ): Call<ExerciseDto>

    /**
     * Shares the PUT path with editCustomExercise; only the body type differs, so which fields are
     * sent depends on which of the two methods is called.
     */
    @PUT("exercises/{exerciseId}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun editNoCustomExercise(
        @Header("Authorization") bearerToken: String,
        @Path("exerciseId") exerciseId: String,
        @Body updateNoCustomExerciseDto: UpdateNoCustomExerciseDto
    ): Call<ExerciseDto>

    @PUT("exercises/{exerciseId}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun editCustomExercise(
        @Header("Authorization") bearerToken: String,
        @Path("exerciseId") exerciseId: String,
        @Body updateCustomExerciseDto: UpdateCustomExerciseDto
    ): Call<ExerciseDto>

    @FormUrlEncoded
    @POST("users/{userID}/exercisesFromTemplate")
    fun downloadExercise(
        @Header("Authorization") bearerToken: String,
        @Path("userID") userId: String,
        @Field("templateFirebaseId") templateFirebaseId: String
    ): Call<Unit>

    @PUT("vitruveExercises/{exerciseId}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun updateExercise(
        @Header("Authorization") bearerToken: String,
        @Path("exerciseId") exerciseId: String,
        @Body updatedFields: Map<String, @JvmSuppressWildcards Any?>
    ): Call<ExerciseDto>
    
    /**
     * hardDelete is sent as true or false in the query string on every call.
     */
    @DELETE("exercisesVitruveUser/{exerciseId}")
    @Headers("Accept: application/json")
    fun deleteUserExercise(
        @Header("Authorization") bearerToken: String,
        @Path("exerciseId") exerciseId: String,
        @Query("hardDelete") hardDelete: Boolean
    ): Call<Unit>

}
