/*
 * Turns the outcome of a Retrofit call for a list of exercise DTOs into one Result passed to the
 * callback. onResponse passes invoke three things: the status code, the body of a successful
 * response, and a lazy reader for the error body. invoke picks a success or error case by status
 * code and, for other errors, by the "message" field of the JSON error body. onFailure maps
 * transport exceptions to connection errors. Each response or failure reaches the callback exactly
 * once.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class ExercisesListResponseCallback(private val callback: (Result<List<ExerciseDto>>) -> Unit) : Callback<List<ExerciseDto>> {

    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
        // Only a successful response contributes a body. The error body is read lazily, so it is
        // consumed only when the status reaches the error branch.
        invoke(
            callback,
            response.raw().code,
            if (response.isSuccessful) response.body() else null
        ) { response.errorBody()?.string() }
    }

    private fun invoke(
        callback: (Result<List<ExerciseDto>>) -> Unit,
        statusCode: Int,
        model: List<ExerciseDto>?,
        errorBody: () -> String?
    ) {
        when {
            // A Unit-typed response counts as success without a body
            Unit::class.java == List::class.java && statusCode in 200..299 ->
                @Suppress("UNCHECKED_CAST")
                callback(Result.success(Unit as List<ExerciseDto>))
            // A 2xx with a null body, such as 204, skips this branch and reaches the error branch.
            // No message can be read there, so it ends as InvalidResponse.
            model != null && statusCode in 200..299 ->
                callback(Result.success(model))
            // 401 and 408 are decided by status alone, before any error body is read or parsed.
            statusCode == 401 ->
                callback(Result.failure(AuthenticationError.Unauthorized))
            statusCode == 408 ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            else -> {
                val bodyString = errorBody()
                // Any failure while reading the error JSON drops both the element and the message
                val parsed: Pair<JsonElement?, String?>? =
                    runCatching {
                        // A failed parse is reported to Crashlytics before it is turned into null.
                        val json: JsonElement? = JsonParser.parseString(bodyString)
                        json to json?.asJsonObject?.get("message")?.asString
                    }
                        .onFailure { Firebase.crashlytics.recordException(it) }
                        .getOrNull()
                val element = parsed?.first
                val message = parsed?.second
                when {
                    // 5xx is checked before the message. A 503 with an HTML page fails to parse,
                    // yet still becomes ServerError with a null message.
                    statusCode in 500..599 -> callback(Result.failure(NetworkServiceError.ServerError(bodyString, message)))
                    // Example: 400 with body {"error":"x"} parses to an object with no message
                    // key, so it becomes InvalidResponse carrying that element.
                    message == null -> callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, bodyString, element, null)))
                    // This is a case-insensitive prefix match. Any message that starts with the
                    // unauthorized text maps to Unauthorized, whatever the status.
                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> callback(Result.failure(AuthenticationError.Unauthorized))
                    else -> {
                        // The message is upper-cased and compared exactly with the known raw
                        // values. An unmatched message becomes InvalidResponse with the message
                        // attached.
                        val error: FetchExercisesError? = when (message.uppercase()) {
                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                FetchExercisesError.NotEnoughPermissions()
                            ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->
                                FetchExercisesError.UserMustBeAthlete()
                            ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
                                FetchExercisesError.ErrorCreatingExercise()
                            else -> null
                        }
                        if (error != null) callback(Result.failure(error))
                        else callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, bodyString, element, message)))
                    }
                }
            }
        }
    }

    /**
     * Host lookup failures and socket timeouts become connection errors that carry the exception.
     * Any other throwable is wrapped as Failure.
     */
    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
