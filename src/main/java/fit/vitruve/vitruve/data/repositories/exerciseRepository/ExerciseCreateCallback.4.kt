/*
 * Turns the outcome of a Retrofit exercise-creation call into a Result and passes it to the
 * supplied callback. Each path calls the callback exactly once. A 2xx response with a body becomes
 * a success. Other responses are classified first by status code and then by the "message" field
 * of the JSON error body, giving authentication, connection, server, creation-specific or
 * invalid-response errors. Failures where no response arrives are mapped to connection errors in
 * onFailure.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Retrofit callback for exercise creation from template
 */
internal class ExerciseCreateCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {

    override fun onResponse(
        call: Call<ExerciseDto>,
        response: Response<ExerciseDto>
    ) {
        // The status code comes from the raw OkHttp response, so it is available even when the
        // body is absent.
        val code = response.raw().code
        when {
            (ExerciseDto::class == Unit::class && code in 200..299) ->
                callback(Result.success(Unit as ExerciseDto))
            else -> {
                (if (response.isSuccessful) response.body() else null)?.takeIf { code in 200..299 }?.let {
                    callback(Result.success(it))
                    return
                }

                // 401 and 408 are decided by status alone, without reading the error body.
                when (code) {
                    401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                    408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                    else -> {
                        // OkHttp lets an error body be read only once, so the string is kept and
                        // reused for parsing and for the error payloads.
                        val stringBody = response.errorBody()?.string()
                        var message: String? = null
                        var jsonBody: JsonElement? = null

                        // If the body is not JSON, is not an object, or has a non-string
                        // "message", the parse throws. The exception is recorded and both values
                        // are left null, so the branches below fall back to ServerError or
                        // InvalidResponse.
                        try {
                            jsonBody = JsonParser.parseString(stringBody)
                            message = jsonBody?.asJsonObject?.get("message")?.asString
                        } catch (err: Throwable) {
                            Firebase.crashlytics.recordException(err)
                            jsonBody = null
                            message = null
                        }

                        when {
                            // Any 5xx becomes ServerError before the message is checked. For
                            // example, a 503 whose message starts with the unauthorized text still
                            // yields ServerError.
                            code in 500..599 ->
                                callback(Result.failure(NetworkServiceError.ServerError(stringBody, message)))
                            message == null ->
                                callback(Result.failure(NetworkServiceError.InvalidResponse(code, stringBody, jsonBody, null)))
                            // This is a case-insensitive prefix match, so a message that only
                            // begins with the unauthorized text also counts.
                            message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                callback(Result.failure(AuthenticationError.Unauthorized))
                            else -> {
                                // The uppercased message is compared with the raw values of the
                                // known creation errors.
                                val error = when (message.uppercase()) {
                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
                                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                    else -> null
                                }
                                // If no known error matches, the result is InvalidResponse, and
                                // the message is kept for the caller.
                                if (error != null) callback(Result.failure(error))
                                else callback(Result.failure(NetworkServiceError.InvalidResponse(code, stringBody, jsonBody, message)))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when no HTTP response arrives. Unknown-host and socket-timeout exceptions get a
     * specific ConnectionFailure that carries the exception, and anything else is wrapped as
     * Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
