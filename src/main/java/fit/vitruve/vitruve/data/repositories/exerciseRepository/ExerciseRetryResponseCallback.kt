/*
 * Maps the Retrofit outcome of a retried exercise request to a Result, using the same status-code
 * order as ExerciseResponseCallback: 2xx body success, then 401, 408, 5xx, missing message and the
 * UNAUTHORIZED prefix. Its last branch differs by turning recognised error messages into typed
 * UpdateExercisesError or CreateExerciseError values before falling back to InvalidResponse.
 * onFailure classifies transport exceptions the same way.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExerciseRetryResponseCallback(private val callback: (Result<ExerciseDto>) -> Unit): Callback<ExerciseDto> {

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val statusCode = response.raw().code
        // Only a successful response yields a body; a 2xx with a null body is handled as an error
        // below.
        val body = if (response.isSuccessful) { response.body() } else { null }

        if (Unit::class == ExerciseDto::class && statusCode in 200..299) {
            callback(Result.success(Unit as ExerciseDto))
        } else if (body != null && statusCode in 200..299) {
            callback(Result.success(body))
        } else {
            // These checks run before the error body is read, so 401 and 408 replies skip JSON
            // parsing entirely.
            if (statusCode == 401) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }
            if (statusCode == 408) {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                return
            }
            val raw = response.errorBody()?.string()
            var json: JsonElement?
            var message: String?
            try {
                // Parsing throws for a body that is not JSON or not a JSON object; the catch
                // records it to Crashlytics and nulls both values.
                json = JsonParser.parseString(raw)
                message = json?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                message = null
                json = null
            }
            // This test sits before the null-message test, so a 5xx always becomes ServerError,
            // with or without a message.
            if (statusCode in 500..599) {
                callback(Result.failure(NetworkServiceError.ServerError(raw, message)))
            } else if (message == null) {
                callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, raw, json, null)))
            } else if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                callback(Result.failure(AuthenticationError.Unauthorized))
            } else {
                // temp is the uppercased message; each branch below compares it by equality with
                // the raw value as written, not by prefix and without uppercasing that value.
                val temp = message.uppercase()
                // The same known messages as ExerciseResponseCallback get their typed errors; any
                // other message stays InvalidResponse.
                val knownError: Throwable? = when (temp) {
                    ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                    else -> null
                }
                // An unrecognised message, for example a 400 with {"message":"x"} matching none of
                // the five values, yields InvalidResponse(400, raw, json, "x").
                callback(Result.failure(knownError ?: NetworkServiceError.InvalidResponse(statusCode, raw, json, message)))
            }
        }
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // This uses the same mapping as the non-retry callback: host lookup and timeout failures
        // become ConnectionError, anything else becomes Failure.
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
