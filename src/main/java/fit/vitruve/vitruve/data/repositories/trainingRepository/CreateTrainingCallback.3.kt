/*
 * Turns the Retrofit outcome of a create-training request into a Result for one callback.
 * onResponse reads the status from the raw response and checks it in a fixed order: a 2xx with a
 * body succeeds, 401 and 408 map straight to errors, and any other code has its error body parsed
 * for a "message" field. That message, or its absence, chooses between a server error, an invalid
 * response, an authentication error and the specific CreateTrainingError cases. onFailure handles
 * transport exceptions, so each request ends in exactly one callback invocation.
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

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateTrainingCallback(
    private val callback: (Result<CreatedTrainingDto>) -> Unit
) : Callback<CreatedTrainingDto> {
    override fun onResponse(call: Call<CreatedTrainingDto>, response: Response<CreatedTrainingDto>) {
        val code = response.raw().code
        // The body is read only for successful responses, so a 2xx without a body is not a success
        // and falls through to the status checks below.
        val data = if (response.isSuccessful) response.body() else null
        callback(
            if (CreatedTrainingDto::class == Unit::class && code in 200..299) {
                @Suppress("UNCHECKED_CAST")
                Result.success(Unit) as Result<CreatedTrainingDto>
            } else if (data != null && code in 200..299)
                Result.success(data)
            else when (code) {
                // Status checks come before any body parsing, so a 401 or 408 maps the same way
                // whatever the server sent.
                401 -> Result.failure(AuthenticationError.Unauthorized)
                408 -> Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                )
                else -> {
                    val body = response.errorBody()?.string()
                    var element: JsonElement? = null
                    // Any throw while reading the message, such as a body that is not JSON or not
                    // an object, is recorded to Crashlytics and leaves element and rawMessage
                    // null. A missing "message" key also yields null, without a throw.
                    val rawMessage = try {
                        element = JsonParser.parseString(body)
                        element?.asJsonObject
                            ?.get("message")?.asString
                    } catch (ignored: Throwable) {
                        Firebase.crashlytics.recordException(ignored)
                        element = null
                        null
                    }
                    // A 5xx is always a ServerError, even when its message would match a known
                    // error below; for example, 503 with {"message":"x"} gives ServerError(body,
                    // "x").
                    if (code in 500..599)
                        Result.failure(
                            NetworkServiceError.ServerError(
                                body,
                                rawMessage
                            )
                        )
                    else if (rawMessage == null)
                        // A non-5xx with no readable message, for example a 400 with a plain-text
                        // body, becomes InvalidResponse with the parsed element, or with null when
                        // parsing failed.
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                code,
                                body,
                                element,
                                null
                            )
                        )
                    else if (rawMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                    )
                        // The unauthorized prefix is compared case-insensitively, so a message
                        // starting with it in any casing is an authentication error.
                        Result.failure(AuthenticationError.Unauthorized)
                    else
                        Result.failure(
                            when (val upperMessage = rawMessage.uppercase()) {
                                // Each known value must equal the upper-cased message in full. A
                                // message containing the invalid-field marker becomes
                                // InvalidFieldFormat with the upper-cased text, and anything else
                                // falls through the elvis to InvalidResponse with the original
                                // message.
                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                    CreateTrainingError.MissingMandatoryFields
                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                    CreateTrainingError.NotEnoughPermissions
                                ErrorMessage.EXERCISE_NOT_FOUND.rawValue ->
                                    CreateTrainingError.ExerciseNotFound
                                ErrorMessage.PARENT_EXERCISE_DELETED.rawValue ->
                                    CreateTrainingError.ParentExerciseDeleted
                                ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue ->
                                    CreateTrainingError.ParentExerciseNotFound
                                ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue ->
                                    CreateTrainingError.NoValidSubscriptionDateFound
                                ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue ->
                                    CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
                                else ->
                                    upperMessage
                                        .takeIf { msg ->
                                            ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue
                                                .let { msg.contains(it) }
                                        }
                                        ?.let { msg -> CreateTrainingError.InvalidFieldFormat(msg) }
                            } ?: NetworkServiceError.InvalidResponse(
                                code,
                                body,
                                element,
                                rawMessage
                            )
                        )
                }
            }
        )
    }

    /**
     * Runs when no HTTP response arrived. Host lookup failures and socket timeouts get their own
     * ConnectionFailure carrying the exception, unlike the 408 path, which passes none.
     */
    override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
        if (t is UnknownHostException)
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        else if (t is SocketTimeoutException)
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        else
            callback(Result.failure(NetworkServiceError.Failure(t)))
    }
}
