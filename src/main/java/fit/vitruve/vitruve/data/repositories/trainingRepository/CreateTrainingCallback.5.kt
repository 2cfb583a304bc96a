/*
 * Turns the Retrofit outcome of a create-training request into one Result for the caller's
 * callback. onResponse yields the body only for a 2xx reply with content. Otherwise it maps the
 * status and the error body's "message" field to authentication, timeout, server,
 * training-specific or generic invalid-response errors, tested in a fixed order. onFailure covers
 * requests with no HTTP reply and sorts transport exceptions into connection failures.
 */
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

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.Result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateTrainingCallback (
    private val callback: (Result<CreatedTrainingDto>)-> Unit
): Callback<CreatedTrainingDto> {

    override fun onResponse(call: Call<CreatedTrainingDto>, response: Response<CreatedTrainingDto>) {
        callback(response.let {
            val statusCode = it.raw().code
            val body = if (it.isSuccessful) it.body() else null

            // A 2xx reply with no body skips this branch. A 204, for example, ends as
            // InvalidResponse(204, null, null, null) after the parsing below fails.
            if (body != null && statusCode in 200..299) {
                Result.success(body)
            } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Result.failure(AuthenticationError.Unauthorized)
            } else if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                // 408 is treated like a transport timeout, with no exception to attach.
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            } else {
                val errorString = response.errorBody()?.string()
                var jsonObject: JsonElement?
                var message: String?
                try{
                    // Any failure to parse the body, or to read a string "message" from it as an
                    // object, lands in the catch and leaves both values null.
                    jsonObject = JsonParser.parseString(errorString)
                    message = jsonObject?.asJsonObject?.get("message")?.asString
                } catch (exception: Throwable){
                    // Error body could not be read as a JSON object
                    Firebase.crashlytics.recordException(exception)
                    jsonObject = null
                    message = null
                }

                // 5xx is tested before the message, so a server error never becomes an
                // authentication or training error. A 503 passes its raw body and any message on
                // in ServerError.
                if (statusCode in 500..599) {
                    Result.failure(NetworkServiceError.ServerError(errorString, message))
                } else if (message != null) {
                    // A message starting with the unauthorized text, in any letter case, counts as
                    // an authentication failure, for example on a 403.
                    if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())){
                        Result.failure(AuthenticationError.Unauthorized)
                    } else {
                        var trainingError: Throwable? = null
                        // The uppercased message must equal a rawValue exactly. If none matches
                        // and the substring test below fails, trainingError stays null.
                        when(val upperMessage = message.uppercase()){
                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                trainingError = CreateTrainingError.MissingMandatoryFields
                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                trainingError = CreateTrainingError.NotEnoughPermissions
                            ErrorMessage.EXERCISE_NOT_FOUND.rawValue ->
                                trainingError = CreateTrainingError.ExerciseNotFound
                            ErrorMessage.PARENT_EXERCISE_DELETED.rawValue ->
                                trainingError = CreateTrainingError.ParentExerciseDeleted
                            ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue ->
                                trainingError = CreateTrainingError.ParentExerciseNotFound
                            ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue ->
                                trainingError = CreateTrainingError.NoValidSubscriptionDateFound
                            ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue ->
                                trainingError = CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
                            else -> {
                                // This case is matched by substring, and the error carries the
                                // whole uppercased message.
                                if (upperMessage.contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue))
                                    trainingError = CreateTrainingError.InvalidFieldFormat(upperMessage)
                            }
                        }
                        if (trainingError != null) {
                            Result.failure(trainingError)
                        } else {
                            // An unrecognised message still fails, keeping the status, raw body,
                            // parsed JSON and message.
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    errorString,
                                    jsonObject,
                                    message
                                )
                            )
                        }
                    }
                } else {
                    // Reached when no message was read, such as for a non-JSON body or one without
                    // a "message" field.
                    Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorString, jsonObject, null))
                }
            }
        })
    }

    /**
     * Runs when no HTTP reply arrived. Only DNS failures and socket timeouts get specific
     * connection errors, and everything else becomes a generic failure.
     */
    override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

}
