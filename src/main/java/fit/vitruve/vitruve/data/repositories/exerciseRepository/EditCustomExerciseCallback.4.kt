/*
 * Converts the Retrofit outcome of an edit-custom-exercise request into a Result that is passed to
 * the caller's callback. onResponse handles HTTP replies: 2xx replies with a body succeed, and 401
 * and 408 map to fixed errors. For other statuses, the error body is parsed as JSON, and its
 * "message" field is matched against known ErrorMessage values. onFailure handles requests that
 * got no reply, choosing the error by exception type. Each branch of both methods invokes the
 * callback exactly once.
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

internal class EditCustomExerciseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // Only 2xx responses expose a body here; for any other status responseBody stays null, so
        // the success branch below cannot match.
        val responseBody = if (response.isSuccessful) response.body() else null
        when {
            // A Unit-typed response succeeds on any 2xx status, even without a body
            ExerciseDto::class.java == Unit::class.java && response.code() in 200..299 ->
                callback(Result.success(Unit as ExerciseDto))
            // A 2xx reply whose body is null skips this branch and ends up in the error-parsing
            // else branch.
            responseBody != null && response.code() in 200..299 ->
                callback(Result.success(responseBody))
            // A 401 is reported as an authentication error without reading the error body.
            response.code() == 401 ->
                callback(Result.failure(AuthenticationError.Unauthorized))
            // A 408 becomes a Timeout with no cause exception, the same failure kind onFailure
            // uses for socket timeouts.
            response.code() == 408 ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            else -> {
                // The error body is read once into data, and that string feeds both the JSON parse
                // and the raw fields of the errors built below.
                var message: String?
                val data = response.errorBody()?.string()
                var body: JsonElement? = null

                // If the text is not JSON, is not a JSON object, or has a message that cannot be
                // read as a string, the error is recorded in Crashlytics and body and message are
                // reset to null. A missing message field simply yields null.
                @Suppress("TooGenericExceptionCaught")
                try {
                    body = JsonParser.parseString(data)
                    message = body?.asJsonObject?.get("message")?.asString
                } catch (err: Throwable) {
                    Firebase.crashlytics.recordException(err)
                    body = null
                    message = null
                }
                // Branches are tried in order, so a 5xx status wins over any message, and message
                // matching only runs for non-5xx codes.
                val error = when {
                    response.code() in 500..599 ->
                        NetworkServiceError.ServerError(
                            rawJSONBody = data,
                            rawTextBody = message
                        )
                    // A non-5xx reply with no readable message becomes InvalidResponse, which
                    // carries the status, the raw text and any parsed JSON.
                    message == null -> {
                        NetworkServiceError.InvalidResponse(
                            statusCode = response.code(),
                            rawData = data,
                            jsonData = body,
                            null
                        )
                    }
                    // Unauthorized is matched by a case-insensitive prefix, so extra text after
                    // the known value still maps to AuthenticationError.Unauthorized.
                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                        AuthenticationError.Unauthorized
                    // The remaining cases compare the upper-cased message for exact equality with
                    // each raw value.
                    message.uppercase() == ErrorMessage.NO_EXERCISE_DATA.rawValue ->
                        UpdateExercisesError.NoExerciseData()
                    message.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                        UpdateExercisesError.NotEnoughPermissions()
                    message.uppercase() == ErrorMessage.EXERCISE_NOT_FOUND.rawValue ->
                        UpdateExercisesError.ExerciseNotFound()
                        message.uppercase() == ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> {
                            CreateExerciseError.MaxCustomTagsForUser
                        }
                        message.uppercase() == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                            CreateExerciseError.MaxFavoritesCount
                        }
                    else -> null
                }
                // An unrecognised message (else -> null) still fails, as an InvalidResponse that
                // also keeps the message text.
                if (error != null) {
                    callback(Result.failure(error))
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode = response.code(),
                                rawData = data,
                                jsonData = body,
                                message
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Runs when no HTTP reply arrives. DNS failures and socket timeouts get their own
     * ConnectionFailure kinds, with the exception kept as the cause, and any other throwable is
     * wrapped as a generic Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, error: Throwable) {
        when (error) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(error)
                        )
                    )
                )
            }
            is SocketTimeoutException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(error)
                        )
                    )
                )
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(error)))
            }
        }
    }
}
