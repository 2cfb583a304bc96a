/*
 * Turns the Retrofit outcome of a training-creation request into a Result and hands it to the
 * stored callback, once per onResponse or onFailure. Status codes are checked in order: 401 and
 * 408 map straight to authentication and timeout errors. Other non-2xx codes, and responses
 * without a body, are classified by parsing the JSON "message" field of the error body. A 2xx
 * response with a body succeeds. Transport failures are split by exception type into
 * host-resolution, timeout and generic failures. Parsing problems are recorded to Crashlytics and
 * reported as errors that keep the raw body.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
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

class TrainingCreationCallback(private val callback: (Result<CreatedTrainingDto>) -> Unit): Callback<CreatedTrainingDto> {
    override fun onResponse(
        call: Call<CreatedTrainingDto>,
        response: Response<CreatedTrainingDto?>
    ) {
        // The if-chain is an expression, so the last value of each branch is the Result; 401 and
        // 408 must be tested before the generic non-2xx branch or they would be classified by body
        // text instead.
        val result: Result<CreatedTrainingDto> = if (response.code() == 401) {
            Result.failure(AuthenticationError.Unauthorized)
        } else if (response.code() == 408) {
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(null)
                )
            )
        } else if (response.code() !in 200..299 || (response.body() == null && CreatedTrainingDto::class != Unit::class)) {
            // 500..599 = Server errors
            if (response.code() in 500..599) {
                // An OkHttp body can be read only once, so the string is kept and reused for both
                // the parsed message and the raw payload; for example a 503 with
                // {"message":"down"} yields ServerError(raw, "down").
                val errorBody = response.errorBody()?.string()
                try {
                    // A missing or non-JSON body, or a message that is not a string, throws here
                    // instead of giving null, so the catch below keeps the raw body and drops the
                    // message.
                    Result.failure(NetworkServiceError.ServerError(errorBody, JsonParser.parseString(errorBody)?.asJsonObject?.get("message")?.asString))
                } catch (error: Throwable) {
                    Firebase.crashlytics.recordException(error)
                    Result.failure(NetworkServiceError.ServerError(errorBody, null))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                try {
                    // Covers 4xx and other non-2xx codes, plus 2xx responses with no body; the
                    // JSON "message" decides which typed error is returned.
                    val jsonErrorResponse = JsonParser.parseString(errorBody).asJsonObject
                    val errorMessage = jsonErrorResponse?.get("message")?.asString

                    // A message that starts with the UNAUTHORIZED text, compared
                    // case-insensitively, is treated like a 401 even when the status code differs.
                    if (errorMessage != null) {
                        // Authentication errors
                        if (errorMessage.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                        ) {
                            Result.failure(AuthenticationError.Unauthorized)
                        } else {
                            // Exact matches against the uppercased message select a
                            // CreateTrainingError. Any other message goes to the else branch: if
                            // it contains the invalid-field-format text, the error keeps the
                            // uppercased message, and every other message gives null.
                            val handler: Throwable? = when (errorMessage.uppercase()) {
                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateTrainingError.MissingMandatoryFields
                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> CreateTrainingError.NotEnoughPermissions
                                ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ExerciseNotFound
                                ErrorMessage.PARENT_EXERCISE_DELETED.rawValue -> CreateTrainingError.ParentExerciseDeleted
                                ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ParentExerciseNotFound
                                ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue -> CreateTrainingError.NoValidSubscriptionDateFound
                                ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue -> CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
                                else -> {
                                    if (errorMessage.uppercase()
                                            .contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue)
                                    ) {
                                        CreateTrainingError.InvalidFieldFormat(errorMessage.uppercase())
                                    } else {
                                        null
                                    }
                                }
                            }
                            // Unrecognised messages become InvalidResponse with the status, raw
                            // body, parsed JSON and message, so callers can still inspect them.
                            if (handler == null) {
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        response.code(),
                                        errorBody,
                                        jsonErrorResponse,
                                        errorMessage
                                    )
                                )
                            } else {
                                Result.failure(handler)
                            }
                        }
                    } else {
                        // The body was a JSON object but had no message field, so only the status,
                        // body and parsed object are passed on.
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                response.code(),
                                errorBody,
                                jsonErrorResponse,
                                null
                            )
                        )
                    }
                } catch (error: Throwable) {
                    // Reached when the body is missing or is not a JSON object; the failure is
                    // logged and the raw body is kept for the caller.
                    Firebase.crashlytics.recordException(error)
                    Result.failure(NetworkServiceError.InvalidResponse(response.code(), errorBody, null, null))
                }
            }
        } else if (CreatedTrainingDto::class == Unit::class && response.code() in 200..299) {
            @Suppress("UNCHECKED_CAST")
            Result.success(Unit as CreatedTrainingDto)
        } else {
            // A null body on a 2xx status was already sent to the error branch above, so the
            // non-null assertion holds here.
            Result.success(response.body()!!)
        }

        // The callback is called from this single point, so every branch above reports through the
        // same call.
        callback.invoke(result)
    }

    override fun onFailure(
        call: Call<CreatedTrainingDto>,
        t: Throwable
    ) {
        // Network-layer exceptions are mapped by type, and each error keeps the original throwable
        // so its cause stays available.
        when (t) {
            is UnknownHostException -> {
                callback.invoke(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback.invoke(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
