/*
 * Declares the Retrofit endpoints for the user account: registering, fetching and updating the
 * current user, the migration call, and deleting the account. Each takes the full Authorization
 * header value and returns a Call that the caller must execute or enqueue.
 */
package fit.vitruve.vitruve.data.dataSources.services

import fit.vitruve.vitruve.data.models.user.NewVitruveUserDto
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT

interface UserServiceDataSource {

    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST("register")
    fun createUser(
        @Header("Authorization") bearerToken: String,
        @Body user: NewVitruveUserDto
    ): Call<UserDto>

    /**
     * The device ID and OS go out as extra headers on every fetch.
     */
    @GET("users/me")
    @Headers("Accept: application/json")
    fun fetchMe(
        @Header("Authorization") bearerToken: String,
        @Header("application-device") deviceId: String,
        @Header("application-device-os") deviceOs: String
    ): Call<UserDto>

    @PUT("users")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun updateUser(
        @Header("Authorization") bearerToken: String,
        @Body updatedFields: Map<String, @JvmSuppressWildcards Any?>
    ): Call<UserDto>

    /**
     * Sends only Content-Type, with no Accept header, and discards the response body.
     */
    @POST("migration/migrate")
    @Headers("Content-Type: application/json")
    fun migrateUserFromRealtimeDBToFirestoreDB(
        @Header("Authorization") bearerToken: String,
        @Body uidField: Map<String, String>
    ): Call<Unit>

    /**
     * Neither the path nor the body names a user, so the account deleted is whichever one the
     * server ties to the Authorization value.
     */
    @DELETE("users/me")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun deleteUser(
        @Header("Authorization") bearerToken: String
    ): Call<Unit>

}
