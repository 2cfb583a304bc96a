/*
 * Turns the Retrofit outcome of an exercise request into a single Result for the callback.
 * Transport failures reach onFailure and are sorted by exception type. HTTP responses reach
 * onResponse, which checks for success first, then fixed status codes. After that it parses the
 * error body as JSON and maps its "message" field to authentication, exercise-creation or generic
 * network errors.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal class ExerciseCreateCallback(private val callback: ResultCallback<ExerciseDto>) :
    Callback<ExerciseDto> {
    /**
     * Host resolution failures and socket timeouts become specific ConnectionError cases. Any
     * other throwable is wrapped in NetworkServiceError.Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, throwable: Throwable) {
        when (throwable) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(throwable)
                    )
                )
            )

            is SocketTimeoutException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(throwable)
                    )
                )
            )

            else -> callback(Result.failure(NetworkServiceError.Failure(throwable)))
        }
    }

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val statusCode = response.raw().code
        // The body is read only for successful responses. Error payloads come from errorBody
        // further down.
        val body = if (response.isSuccessful) response.body() else null
        // A Unit response type carries no body, so a 2xx status alone means success
        if (ExerciseDto::class == Unit::class && statusCode in 200..299) return callback(Result.success(Unit as ExerciseDto))
        // A 2xx status with a null body is not treated as success and falls through to the error
        // mapping below.
        if (body != null && statusCode in 200..299) return callback(Result.success(body))
        // 401 and 408 are decided by status alone, before the error body is read.
        when (statusCode) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> return callback(
                Result.failure(AuthenticationError.Unauthorized)
            )

            // A 408 is reported as a timeout with no underlying exception.
            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> return callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                )
            )
        }
        // The error body is read into a string once here. That string is reused for parsing and
        // carried in every error value below.
        val errorBodyString = response.errorBody()?.string()
        var jsonElement: JsonElement? = null
        // A parse failure or a non-object payload is recorded and leaves message null. A
        // non-object payload is, for example, a JSON array, where asJsonObject throws. A missing
        // "message" key also yields null.
        val message = try {
            jsonElement = JsonParser.parseString(errorBodyString)
            jsonElement?.asJsonObject?.get("message")?.asString
        } catch (exception: Throwable) {
            Firebase.crashlytics.recordException(exception)
            // Clearing jsonElement keeps a non-object element out of InvalidResponse. For example,
            // a 404 with body [] ends as InvalidResponse(404, "[]", null, null).
            jsonElement = null
            null
        }
        // Any 5xx becomes a ServerError, even when a message was parsed. For example, a 503 with
        // {"message":"down"} carries errorMessage "down".
        if (statusCode in 500..599) return callback(
            Result.failure(
                NetworkServiceError.ServerError(
                    errorBody = errorBodyString, errorMessage = message
                )
            )
        )
        if (message == null) return callback(
            Result.failure(
                NetworkServiceError.InvalidResponse(
                    code = statusCode,
                    errorBody = errorBodyString,
                    jsonElement = jsonElement,
                    errorMessage = null
                )
            )
        )
        // This is a case-insensitive prefix match, so any message beginning with the UNAUTHORIZED
        // text counts as an authentication failure.
        if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) return callback(
            Result.failure(AuthenticationError.Unauthorized)
        )
        // The uppercased message must equal a raw value exactly as it stands. Anything else gives
        // null here.
        val error = when (message.uppercase()) {
            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
            ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue -> CreateExerciseError.LimitReachedExercise()
            ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
            else -> null
        }
        if (error != null) return callback(Result.failure(error))
        // Messages that matched no known error are kept in InvalidResponse, together with the
        // status code, the raw body and the parsed JSON.
        callback(
            Result.failure(
                NetworkServiceError.InvalidResponse(
                    code = statusCode,
                    errorBody = errorBodyString,
                    jsonElement = jsonElement,
                    errorMessage = message
                )
            )
        )
    }
}
