/*
 * Maps the response of a download call made again after the token refresh into a single Result for
 * the callback. The mapping matches ExerciseDownloadCallback branch for branch. Each branch
 * returns the callback's Unit result directly instead of calling the callback and then returning.
 * The order of checks sets precedence: 2xx, then 401, then 408, then 5xx, then an absent message,
 * then an unauthorized prefix, then known messages, then a generic invalid response.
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

class RetriedExerciseDownloadCallback(private val callback: (Result<Unit>) -> Unit): Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status is taken from the raw response. The body is kept only when isSuccessful,
        // meaning 200..299.
        val status = response.raw().code
        val value = if (response.isSuccessful) response.body() else null
        // The expected body type is Unit, so any 2xx response counts as success
        val firstType = Unit::class == Unit::class
        if (firstType && status in (200..299)) {
            return callback(Result.success(Unit))
        }
        // Every 2xx status has already returned success, so only statuses outside 200..299 reach
        // this point.
        if (value == null || status !in (200..299)) {
            if (status == 401) {
                // A 401 status short-circuits before the body is read, regardless of what the body
                // contains.
                return callback(Result.failure(AuthenticationError.Unauthorized))
            }
            if (status == 408) {
                return callback(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(null)
                )))
            }
            // The error body is consumed as text once, and the same string goes into every error
            // built below.
            val errorBody = response.errorBody()?.string()
            var jsonObject: JsonElement? = null
            // Parse problems such as non-JSON text, a JSON array, or a "message" that is not a
            // string are caught, logged to Crashlytics, and leave jsonObject and backendError
            // null.
            val backendError = try {
                jsonObject = JsonParser.parseString(errorBody)
                jsonObject?.asJsonObject?.get("message")?.asString
            } catch (exception: Throwable) {
                Firebase.crashlytics.recordException(exception)
                jsonObject = null
                null
            }
            // Any 500..599 status, for example 502, becomes ServerError whether or not a message
            // was parsed.
            if (status in (500..599)) {
                return callback(Result.failure(
                    NetworkServiceError.ServerError(errorBody, backendError)
                ))
            }
            // With no message, the parsed JSON is still attached when the body was a valid object
            // without a "message" key.
            if (backendError == null) {
                return callback(Result.failure(
                    NetworkServiceError.InvalidResponse(status, errorBody, jsonObject, null)
                ))
            }
            // Both sides are upper-cased with Locale.ROOT, so a message beginning with the
            // UNAUTHORIZED value matches in any case, and the result does not depend on the device
            // locale.
            if (backendError.uppercase(Locale.ROOT)
                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))) {
                return callback(Result.failure(AuthenticationError.Unauthorized))
            }
            // Each known message maps to its own FetchExercisesError. The comparison is exact
            // equality with the upper-cased message, so extra trailing text falls through to null.
            val error = when (backendError.uppercase(Locale.ROOT)) {
                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                else -> null
            }
            if (error != null) {
                return callback(Result.failure(error))
            }
            // Unrecognised messages end here, and the backend text is kept for the caller.
            return callback(Result.failure(
                NetworkServiceError.InvalidResponse(status, errorBody, jsonObject, backendError)
            ))
        }
        return callback(Result.success(value))
    }
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // This checks the exception type. UnknownHostException and SocketTimeoutException become
        // connection errors with the cause attached, and anything else becomes Failure.
        return when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
