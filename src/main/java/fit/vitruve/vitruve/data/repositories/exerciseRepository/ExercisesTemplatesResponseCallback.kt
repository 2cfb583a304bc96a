/*
 * Turns a Retrofit response or transport failure for the exercise-template list into a Result and
 * passes it to the stored callback. onResponse sorts by HTTP status first: a 2xx with a body
 * succeeds, and 401 and 408 map to fixed errors. Every other status has its error body parsed as
 * JSON to read a "message" field. That message then selects a server error, an authentication
 * error, a typed FetchExercisesError or a generic invalid-response error. onFailure maps transport
 * exceptions to connection errors, and every path invokes the callback exactly once.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

class ExercisesTemplatesResponseCallback(
    private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
) : Callback<List<ExerciseTemplateDto>> {

    override fun onResponse(
        call: Call<List<ExerciseTemplateDto>>,
        response: Response<List<ExerciseTemplateDto>>
    ) {
        // The status alone decides the branch, so a 2xx reply is only a success when a body was
        // also deserialized.
        val statusCode = response.raw().code
        val data = if (response.isSuccessful) response.body() else null
        if (List::class.equals(Unit::class) && statusCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as List<ExerciseTemplateDto>))
        } else if (data != null && statusCode in 200..299) {
            callback(Result.success(data))
        } else if (statusCode == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
        } else if (statusCode == 408) {
            // A 408 has no exception behind it, so the Timeout cause is null, unlike the Timeout
            // built in onFailure.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
        } else {
            val errorData = response.errorBody()?.string()
            // A parse failure drops both the parsed JSON and the message
            var json: JsonElement? = null
            // Non-JSON text, a root that is not an object, or a message that cannot be read as a
            // string all throw inside this block and are recorded to Crashlytics.
            val body = try {
                json = JsonParser.parseString(errorData)
                json
                    ?.asJsonObject
                    ?.get("message")
                    ?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                json = null
                null
            }
            // Any 5xx becomes ServerError before the message is inspected. For example, a 503 with
            // {"message":"x"} yields ServerError(errorData, "x") even if "x" would match a known
            // message.
            if (statusCode in 500..599) {
                callback(Result.failure(NetworkServiceError.ServerError(errorData, body)))
            } else if (body == null) {
                val invalidResponseError = NetworkServiceError.InvalidResponse(
                    statusCode,
                    errorData,
                    json,
                    null
                )
                callback(Result.failure(invalidResponseError))
            } else {
                val bodyUpper = body.uppercase(Locale.ROOT)
                // The unauthorized check is a case-insensitive prefix match, whereas the typed
                // errors below require the whole upper-cased message to equal a rawValue exactly.
                if (bodyUpper.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))) {
                    callback(Result.failure(AuthenticationError.Unauthorized))
                } else {
                    val bodyKey = body.uppercase(Locale.ROOT)
                    // Try typed/parameterless first
                    val typedError: FetchExercisesError? = when (bodyKey) {
                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                        ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                        ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                        else -> null
                    }

                    if (typedError != null) {
                        // Return the typed/parameterless error directly
                        callback(Result.failure(typedError))
                    } else {
                        // An unrecognised message keeps the status, raw text, parsed JSON and
                        // message together for the caller.
                        val invalidResponseError = NetworkServiceError.InvalidResponse(
                            statusCode,
                            errorData,
                            json,
                            body
                        )
                        callback(Result.failure(invalidResponseError))
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call<List<ExerciseTemplateDto>>, t: Throwable) {
        // Only these two exception types get specific connection errors; every other throwable is
        // wrapped as Failure.
        when (t) {
            is UnknownHostException -> {
                // Host name could not be resolved
                val connectionError = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
                callback(Result.failure(connectionError))
            }
            is SocketTimeoutException -> {
                // Request timeout
                val connectionError = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
                callback(Result.failure(connectionError))
            }
            else -> {
                // Generic failure
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
