/*
 * Turns the outcome of a Retrofit exercise-update call into a Result and hands it to a
 * caller-supplied function. Transport failures are sorted by exception type into connection errors
 * or a generic failure. HTTP responses go through handleUpdateExerciseResponse. It returns the
 * body for a 2xx response that has one. Otherwise it picks a typed error from the status code and
 * from the "message" field of a JSON error body.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExerciseUpdateCallback(private val callback: (Result<ExerciseDto>) -> Unit) : Callback<ExerciseDto> {

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        this.callback(handleUpdateExerciseResponse(response))
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // UnknownHostException maps to CannotResolveHost and SocketTimeoutException maps to
        // Timeout, both wrapped in ConnectionError. Any other throwable becomes a generic Failure
        // that carries it.
        when (t) {
            is UnknownHostException -> //No DNS
                this.callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException ->
                this.callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else ->
                this.callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}

// Maps the response of an exercise update to its body or to a typed error
internal fun handleUpdateExerciseResponse(response: Response<ExerciseDto>): Result<ExerciseDto> {
    val code = response.raw().code
    val body = if (response.isSuccessful) response.body() else null
    // A 2xx response with a null body falls through to the mapping below and ends as an error. For
    // example, a 204 with no body yields InvalidResponse(204, ...) with a null message, because no
    // message can be read from it.
    if (body != null && code in 200 until 300) {
        return Result.success(body)
    }
    return when (code) {
        // 401 and 408 are decided by the status code alone, before the error body is read.
        401 -> Result.failure(AuthenticationError.Unauthorized)
        408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
        else -> {
            val errorBody = response.errorBody()?.string()
            // A body that is not JSON, a root that is not an object, or a message that is not a
            // string throws here. The exception is caught and recorded in Crashlytics, and both
            // element and message are left null.
            val (element: JsonElement?, message: String?) = try {
                val parsed = JsonParser.parseString(errorBody)
                parsed to parsed?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                null to null
            }
            when {
                // Any 5xx becomes a ServerError whatever its message, so the message checks below
                // only apply to other codes such as 400 or 403.
                code in 500 until 600 ->
                    Result.failure(NetworkServiceError.ServerError(errorBody, message))
                message == null ->
                    Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, element, null))
                // This is a case-insensitive prefix match, so any message starting with the
                // UNAUTHORIZED raw value becomes Unauthorized, whatever the status code.
                message.uppercase(Locale.ROOT)
                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                    Result.failure(AuthenticationError.Unauthorized)
                else -> {
                    // Only the message is upper-cased here; it is then compared exactly to each
                    // raw value as stored.
                    val error: Throwable? = when (message.uppercase(Locale.ROOT)) {
                        ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                        ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> UpdateExercisesError.MaxFavouritesReached()
                        else -> null
                    }
                    // An unrecognised message keeps the code, the raw body, the parsed element and
                    // the message inside InvalidResponse.
                    Result.failure(error ?: NetworkServiceError.InvalidResponse(code, errorBody, element, message))
                }
            }
        }
    }
}
