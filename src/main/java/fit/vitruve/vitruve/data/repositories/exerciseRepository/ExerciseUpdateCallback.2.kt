/*
 * Turns the outcome of a Retrofit exercise-update request into a Result passed to the callback
 * given at construction. onResponse works through a fixed order of checks: a 2xx with a body
 * succeeds, 401 and 408 are mapped from the status alone, and then the error body is parsed as
 * JSON to pull out a "message" field. After that, a 5xx becomes a server error and the message is
 * matched against known error texts. onFailure handles requests that never got a response, sorting
 * them by exception type. Each path calls the callback once and returns.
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExerciseUpdateCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {

    @Suppress("DEPRECATION")
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // The code from the raw response decides every branch below; result is null for a non-2xx
        // code or an empty body.
        val statusCode = response.raw().code
        val result = if (response.isSuccessful) response.body() else null

        // Endpoints declared with a Unit body succeed without content.
        if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as ExerciseDto))
            return
        }

        if (result != null && statusCode in 200..299) {
            callback(Result.success(result))
            return
        }

        when (statusCode) {
            401 -> {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }

            408 -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                return
            }
        }

        val errorBody = response.errorBody()?.string()
        var errorJson: JsonElement? = null
        // errorJson keeps the parsed body only if parsing and reading the message both succeed, so
        // JSON without a message field leaves errorJson set and errorMessage null. A body that is
        // not a JSON object, such as a plain-text 404 page, throws here, is recorded to
        // Crashlytics and ends as InvalidResponse(404, body, null, null).
        val errorMessage =
            runCatching {
                errorJson = JsonParser.parseString(errorBody)
                errorJson?.asJsonObject?.get("message")?.asString
            }.getOrElse { exception ->
                Firebase.crashlytics.recordException(exception)
                errorJson = null
                null
            }

        // This check comes before any message matching, so a 5xx never becomes an authentication
        // or exercise error.
        if (statusCode in 500..599) {
            callback(Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage)))
            return
        }

        if (errorMessage == null) {
            callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        statusCode,
                        errorBody,
                        errorJson,
                        null
                    )
                )
            )
            return
        }

        // Any message that starts with the unauthorized text, ignoring case, counts as an
        // authentication error.
        if (errorMessage.uppercase()
                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
        ) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        // Only the message is uppercased, so it must equal a raw value exactly; an unmatched
        // message falls through to InvalidResponse with the message attached.
        val repositoryError = when (errorMessage.uppercase()) {
            ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
            ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> UpdateExercisesError.MaxFavouritesReached()
            else -> null
        }

        if (repositoryError != null) {
            callback(Result.failure(repositoryError))
            return
        }

        callback(
            Result.failure(
                NetworkServiceError.InvalidResponse(
                    statusCode,
                    errorBody,
                    errorJson,
                    errorMessage
                )
            )
        )
    }

    /**
     * When no HTTP response arrived, host lookup failures and socket timeouts get their own
     * connection errors, and anything else is wrapped as a general failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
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
