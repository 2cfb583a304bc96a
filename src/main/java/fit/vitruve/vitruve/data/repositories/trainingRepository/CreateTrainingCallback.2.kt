package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * An implementation of a call handler for responses matching the [CreatedTrainingDto] schema
 *
 * Handles a [Response] for a request and passes a [Result]<[CreatedTrainingDto]> to the callback
 *
 * The result of the request can either be successful and hold a [CreatedTrainingDto]
 * or be a failure with a [Throwable] description
 *
 * @param callback A result function that will be executed once the request has been processed.
    The [Result] of the request is then accessible from this function
 */

class CreateTrainingCallback(private val callback: (Result<CreatedTrainingDto>) -> Unit) : Callback<CreatedTrainingDto> {
    /**
     * Handle the request's [Response] and pass the result in a [Result] wrapper to the callback
     * @param call The original request ran by the handler
     * @param response The request's response, it has a potential [ResponseBody] from the request
     */
    override fun onResponse(call: Call<CreatedTrainingDto>, response: Response<CreatedTrainingDto>) {
        // The status is read from the raw OkHttp response, so it is available on every path,
        // including when no body is present.
        val code = response.raw().code
        // Only a 2xx response yields a body here. A 2xx without a body (for example 204) falls
        // through to the error parsing below and ends as InvalidResponse, because no message can
        // be read.
        val body = (response.takeIf { it.isSuccessful })?.body()
        val result: Result<CreatedTrainingDto> = when {
            CreatedTrainingDto::class == Unit::class && code in 200..299 -> Result.success(Unit as CreatedTrainingDto)
            body != null && code in 200..299 -> Result.success(body)
            // 401 and 408 are mapped before the error body is touched, so their bodies are never
            // read or parsed.
            code == 401 -> Result.failure(AuthenticationError.Unauthorized)
            code == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> {
                // The error body stream can be consumed only once, so it is read into a string
                // here and that string is reused for every error built below.
                val responseBody = response.errorBody()
                val errorBodyString = responseBody?.string()
                var jsonOfBody: JsonElement? = null
                // Any parse failure resets both the JSON and the message to null and is recorded
                // to Crashlytics. This covers a null or non-JSON body, a non-object body, or a
                // non-string "message".
                val responseErrorMessage = try {
                    jsonOfBody = JsonParser.parseString(errorBodyString)
                    jsonOfBody?.asJsonObject?.get("message")?.asString
                } catch (t: Throwable) { Firebase.crashlytics.recordException(t) ; jsonOfBody = null ; null }
                // Every 5xx becomes ServerError, whatever message the body carries.
                when (code) {
                    in 500..599 -> Result.failure(NetworkServiceError.ServerError(errorBodyString, responseErrorMessage))
                    else -> when {
                        responseErrorMessage == null ->
                            Result.failure(NetworkServiceError.InvalidResponse(code, errorBodyString,  jsonOfBody, responseErrorMessage))
                        // This is a case-insensitive prefix match, so a message starting with the
                        // unauthorized text is treated like a 401.
                        responseErrorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                            Result.failure(AuthenticationError.Unauthorized)
                        else -> {
                            // The message is upper-cased before the exact comparisons, so each
                            // rawValue matches only if it is itself upper case.
                            val specificError = when (val upperMessage = responseErrorMessage.uppercase()) {
                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateTrainingError.MissingMandatoryFields
                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> CreateTrainingError.NotEnoughPermissions
                                ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ExerciseNotFound
                                ErrorMessage.PARENT_EXERCISE_DELETED.rawValue -> CreateTrainingError.ParentExerciseDeleted
                                ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ParentExerciseNotFound
                                ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue -> CreateTrainingError.NoValidSubscriptionDateFound
                                ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue -> CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
                                else -> when {
                                    // Field format errors are matched by substring rather than
                                    // equality, and the upper-cased message is kept for the error.
                                    upperMessage.contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue) -> CreateTrainingError.InvalidFieldFormat(upperMessage)
                                    else -> null
                                }
                            }
                            // Unrecognised messages keep the code, raw body, parsed JSON and
                            // message in InvalidResponse.
                            if (specificError != null) Result.failure(specificError)
                            else Result.failure(NetworkServiceError.InvalidResponse(code, errorBodyString,  jsonOfBody, responseErrorMessage))
                        }
                    }
                }
            }
        }
        // Each response reaches the callback exactly once.
        return callback(result)
    }

    /**
     * Handles any kind of request fatal failure
     * Handles the [Response] failures independently as they may be non-fatal
     * and part of the response spectrum
     *
     * @param call The original request ran by the handler
     * @param t The [Throwable] throws testifying of the request failure's nature
     */
    override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
        // Only unresolved hosts and socket timeouts get dedicated connection errors; any other
        // transport failure is wrapped as Failure.
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
