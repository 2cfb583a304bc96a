/*
 * Turns the outcome of one Retrofit call that creates a training into a single Result passed to
 * the callback given at construction. onResponse reports success only for a 2xx status with a
 * usable body. Other statuses become AuthenticationError, NetworkServiceError or
 * CreateTrainingError values, chosen from the status code and from the "message" field of the JSON
 * error body. onFailure maps transport exceptions such as host lookup failures and socket timeouts
 * onto ConnectionError and wraps anything else in NetworkServiceError.Failure. Each path calls the
 * callback exactly once.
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

import kotlin.Result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for creating a training
 *
 * @property callback The callback to be invoked
 *
 * @constructor Create [CreateTrainingCallback]
 */
class CreateTrainingCallback(
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
) : Callback<CreatedTrainingDto> {
    /**
     * Invoked for a received HTTP response. Call {@link Response#isSuccessful()} to determine if
     * the response indicates success.
     */
    override fun onResponse(
        call: Call<CreatedTrainingDto>,
        response: Response<CreatedTrainingDto>,
    ) {
        // The status is read from the raw OkHttp response, so the same code drives both the
        // success check and the error mapping below.
        val resultCodes = response.raw().code

        // When the response type is Unit there is no body to read, so any 2xx status alone counts
        // as success.
        val result =
            if (CreatedTrainingDto::class == Unit::class && resultCodes in 200..<300) {
                Unit as CreatedTrainingDto
            } else {
                // A body is accepted only with a 2xx status; a 2xx response with a null body falls
                // through to the error mapping below instead of succeeding.
                response.body()?.takeIf { resultCodes in 200..<300 }
            }

        // The early return keeps the callback from being invoked a second time by the error path.
        if (result != null) {
            callback(Result.success(result))
            return
        }

        val codeResult: Result<CreatedTrainingDto> =
            when (resultCodes) {
                // The status checks run before the error body is read, so 401 and 408 are reported
                // the same way whatever the body contains.
                401 -> {
                    // The auth token is invalid or expired.
                    Result.failure(AuthenticationError.Unauthorized)
                }

                // No exception caused this timeout, so the failure carries a null cause, unlike
                // the timeout reported from onFailure.
                408 -> {
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                }

                else -> {
                    // The error body can only be read once
                    val bodyString = response.errorBody()?.string()
                    // The variable is declared outside the try so that the parsed JSON, when there
                    // is one, can be attached to InvalidResponse below.
                    var bodyContent: JsonElement? = null

                    val message =
                        try {
                            bodyContent = JsonParser.parseString(bodyString)
                            // asJsonObject throws if the body is not a JSON object, and asString
                            // throws if "message" is not a primitive; both cases land in the catch
                            // block.
                            bodyContent?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            // A body that cannot be parsed is recorded but not fatal: message
                            // stays null and the status code decides the error.
                            Firebase.crashlytics.recordException(e)
                            bodyContent = null
                            null
                        }

                    // Server errors take precedence over any message. For example, a 503 with body
                    // {"message":"x"} yields ServerError(body, "x").
                    if (resultCodes in 500 ..<600) {
                        Result.failure(NetworkServiceError.ServerError(bodyString, message))
                    } else if (message == null) {
                        // For example, a 400 with body {"error":"x"} has no message, so it becomes
                        // InvalidResponse(400, body, the parsed object, null).
                        Result.failure(NetworkServiceError.InvalidResponse(resultCodes, bodyString, bodyContent, null))
                    } else {
                        // The match is a case-insensitive prefix test, so any message that starts
                        // with the unauthorized text maps to the same error as a 401.
                        val isAuthError =
                            message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())

                        if (isAuthError) {
                            Result.failure(AuthenticationError.Unauthorized)
                        } else {
                            val error: Throwable? =
                                when (val upperMessage = message.uppercase()) {
                                    // Each branch compares the fully uppercased message for exact
                                    // equality with a raw value, so extra text around a known
                                    // message skips these branches.
                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                        CreateTrainingError.MissingMandatoryFields
                                    }

                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                        CreateTrainingError.NotEnoughPermissions
                                    }

                                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> {
                                        CreateTrainingError.ExerciseNotFound
                                    }

                                    ErrorMessage.PARENT_EXERCISE_DELETED.rawValue -> {
                                        CreateTrainingError.ParentExerciseDeleted
                                    }

                                    ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue -> {
                                        CreateTrainingError.ParentExerciseNotFound
                                    }

                                    ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue -> {
                                        CreateTrainingError.NoValidSubscriptionDateFound
                                    }

                                    ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue -> {
                                        CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
                                    }

                                    else ->
                                        if (upperMessage.contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue)) {
                                            // This is a substring match, and the uppercased
                                            // message is passed along with the error.
                                            CreateTrainingError.InvalidFieldFormat(upperMessage)
                                        } else {
                                            // Unknown message, reported as an invalid response below
                                            null
                                        }
                                }
                            // A message that matches no known value is still returned to the
                            // caller, inside InvalidResponse.
                            if (error != null) {
                                Result.failure(error)
                            } else {
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        resultCodes,
                                        bodyString,
                                        bodyContent,
                                        message,
                                    ),
                                )
                            }
                        }
                    }
                }
            }

        callback(codeResult)
    }

    /**
     * Invoked when a network exception occurred talking to the server or when an unexpected
     * exception occurred creating the request or processing the response.
     */
    override fun onFailure(
        call: Call<CreatedTrainingDto>,
        t: Throwable,
    ) {
        // Each exception type gets its own ConnectionFailure, and the original exception is passed
        // along as the cause.
        if (t is UnknownHostException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)),
                ),
            )
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
