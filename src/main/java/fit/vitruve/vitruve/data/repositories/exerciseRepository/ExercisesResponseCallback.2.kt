/*
 * Turns Retrofit outcomes for the exercise list into Result values for one callback. A 2xx
 * response with a body succeeds. Otherwise 401 and 408 are mapped directly, and the error body is
 * parsed as JSON to extract a message field. A 5xx becomes ServerError, known messages become
 * Unauthorized or a typed FetchExercisesError, and everything else becomes InvalidResponse.
 * onFailure sorts transport exceptions into connection errors or a generic failure.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.Result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExercisesResponseCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit
) : Callback<List<ExerciseDto>> {
    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
        // The body is taken only from successful responses, so a 2xx with no body falls into the
        // error branch: a 204 with no body ends as InvalidResponse with code 204 and no message.
        val responseBody: List<ExerciseDto>? = if (response.isSuccessful) response.body() else null
        // Unit-typed responses succeed without a body; never the case for a list response
        if (List::class.java.equals(Unit::class.java) && response.raw().code in 200..299) {
            callback(Result.success(Unit as List<ExerciseDto>))
        } else if (responseBody == null || response.raw().code !in 200..299) {
            // 401 and 408 are decided by status alone, before the error body is read.
            if (response.raw().code == 401) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }

            if (response.raw().code == 408) {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                return
            }

            // The error body can be consumed only once, so it is read a single time and reused for
            // parsing and for the reported errors.
            val rawResponseBody = response.errorBody()?.string()
            var json: JsonElement? = null
            var jsonMessage: String? = null

            try {
                json = JsonParser.parseString(rawResponseBody)
                // JSON that is not an object or a message that is not a string throws here and is
                // caught; a missing message gives null.
                jsonMessage = json?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                json = null
                jsonMessage = null
            }

            // Status wins over content: a 503 whose body carries an unauthorized message is still
            // a ServerError.
            if (response.raw().code in 500..599) {
                callback(Result.failure(NetworkServiceError.ServerError(rawResponseBody, jsonMessage)))
                return
            } else if (jsonMessage == null) {
                callback(Result.failure(NetworkServiceError.InvalidResponse(response.raw().code, rawResponseBody, json, null)))
                return
            } else if (jsonMessage!!.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            } else {
                var error: FetchExercisesError? = null
                // Only the message is upper-cased here, so a branch matches only when its rawValue
                // is upper-case and equals the whole message.
                when (jsonMessage!!.uppercase()) {
                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                        error = FetchExercisesError.NotEnoughPermissions()
                    }
                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> {
                        error = FetchExercisesError.UserMustBeAthlete()
                    }
                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> {
                        error = FetchExercisesError.ErrorCreatingExercise()
                    }
                }

                if (error != null) {
                    callback(Result.failure(error))
                    return
                } else {
                    // Unrecognised messages keep the status code, raw body, parsed JSON and
                    // message for the caller.
                    callback(Result.failure(NetworkServiceError.InvalidResponse(response.raw().code, rawResponseBody, json, jsonMessage)))
                    return
                }
            }
        } else {
            callback(Result.success(responseBody))
        }
    }

    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        // Unresolvable hosts and socket timeouts become connection errors that carry the
        // exception; any other throwable becomes a generic Failure.
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
