/*
 * Turns a Retrofit response or transport failure for a Unit-bodied exercise download into one
 * Result, which is passed to the callback once per Retrofit callback. onResponse accepts any 2xx
 * status at once. For other statuses it handles 401 and 408 first, then parses the error body as
 * JSON to read its "message" string. It then picks a distinct error for 5xx, a missing message, an
 * unauthorized prefix and known message values. onFailure maps transport exceptions instead.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExerciseDownloadCallback(private val callback: (Result<Unit>) -> Unit): Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // value is the body only when isSuccessful, so it is null for every status outside
        // 200..299.
        val status = response.raw().code
        val value = if (response.isSuccessful) response.body() else null
        // The expected body type is Unit, so any 2xx response counts as success
        val firstType = Unit::class == Unit::class
        if (firstType == true && status in (200..299)) {
            callback(Result.success(Unit))
            return
        }
        // The check above returns for every 2xx status, so this branch runs for each status
        // outside 200..299, for example 404 or 503.
        if (value == null || status !in (200..299)) {
            if (status == 401) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }
            if (status == 408) {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                return
            }
            // The error body is read as text here, after the 401 and 408 returns, so those two
            // statuses never have their body read.
            val errorBody = response.errorBody()?.string()
            var jsonObject: JsonElement? = null
            // A body that is not a JSON object, or whose "message" cannot be read as a string,
            // throws and is recorded, which leaves both jsonObject and backendError null. A
            // missing "message" key gives null without throwing and keeps jsonObject.
            val backendError = try {
                jsonObject = JsonParser.parseString(errorBody)
                jsonObject?.asJsonObject?.get("message")?.asString
            } catch (exception: Throwable) {
                Firebase.crashlytics.recordException(exception)
                jsonObject = null
                null
            }
            // The 5xx check comes before message matching. For example, 503 with body
            // {"message":"X"} yields ServerError(body, "X") and is never mapped by message.
            if (status in (500..599)) {
                callback(Result.failure(NetworkServiceError.ServerError(errorBody, backendError)))
                return
            }
            // A non-5xx status with no readable message, such as a 404 with plain text, becomes
            // InvalidResponse with a null message.
            if (backendError == null) {
                callback(Result.failure(NetworkServiceError.InvalidResponse(status, errorBody, jsonObject, null)))
                return
            }
            // This is a case-insensitive prefix test, so any message that starts with the
            // UNAUTHORIZED raw value, in any letter case, is treated like a 401.
            if (backendError.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }
            // Only the message is upper-cased and the raw values are compared as they stand, so
            // the match is exact against the upper-cased text.
            val error = when (backendError.uppercase(Locale.ROOT)) {
                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                else -> null
            }
            if (error != null) {
                callback(Result.failure(error))
                return
            }
            // A message that is readable but not recognised is kept in InvalidResponse, together
            // with the status, the raw body and the parsed JSON.
            callback(Result.failure(NetworkServiceError.InvalidResponse(status, errorBody, jsonObject, backendError)))
            return
        }
        callback(Result.success(value))
    }
    /**
     * An unknown host and a socket timeout become connection errors that carry the exception,
     * while the 408 path above passes null. Every other throwable is wrapped as Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
