/*
 * Retries a training-creation request after a token refresh and reports the outcome through a
 * callback. On a successful refresh it registers the new token as a FirebaseToken singleton and
 * builds the Retrofit call. It then checks device connectivity and backend availability, enqueues
 * the call and maps the HTTP response or transport failure to a Result. The built call is stored
 * in callRef. A failed refresh reports the constructor's error instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Used as the handler for a Result<String> carrying a refreshed token; error is the failure
 * reported when that refresh fails, and token is not read in this class.
 */
class CreateTrainingTokenCallback (
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val training: NewTrainingDto
): (Result<String>) -> Unit
{
    // The two ifs cover exclusive cases of Result, so each invocation runs either the retry path
    // or the failure path, never both.
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registers the new token before the call is built.
                registerSingleton<FirebaseToken>(creator = {
                    FirebaseToken(newToken)
                })
                // Only builds the call here; nothing goes over the network until enqueue runs
                // inside the availability callback.
                val call = repository.trainingServiceDataSource.createTraining(
                    authToken = BearerToken(newToken).toString(),
                    newTraining = training
                )

                val networkUtils = NetworkUtils()

                // When the device is offline, the failure is reported and the call is stored in
                // callRef without ever being enqueued.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                    callRef.element = call
                    return
                }
                val availabilityRepository = getInjected<AvailabilityRepository>()
                availabilityRepository.isAvailable { isAvailable ->
                    if (!isAvailable) {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        return@isAvailable
                    }
                    call.enqueue(object : Callback<CreatedTrainingDto> {
                        @Suppress("IMPLICIT_CAST_TO_ANY")
                        override fun onResponse(
                            call: Call<CreatedTrainingDto>,
                            response: Response<CreatedTrainingDto>
                        ) {

                            // value is non-null only for a successful response with a body, so a
                            // 2xx with an empty body takes the error branch.
                            val code = response.raw().code
                            val value = if (response.isSuccessful) response.body() else null

                            // Endpoints returning no body succeed with Unit on any 2xx code
                            val result = if (CreatedTrainingDto::class == Unit::class && code in 200..299) {
                                @Suppress("UNCHECKED_CAST")
                                Result.success(Unit as CreatedTrainingDto)
                            } else if (value == null || code !in 200..299) {
                                // Example: code 401 maps to Unauthorized and 408 maps to a timeout
                                // with no cause, both without reading the error body.
                                val err = when (code) {
                                    401 -> AuthenticationError.Unauthorized
                                    408 -> NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(
                                            null
                                        )
                                    )

                                    else -> {
                                        // The error body is read once here and reused for every
                                        // error type below.
                                        val errorBodyString = response.errorBody()?.string()
                                        var jsonObject: JsonElement? = null
                                        var message: String? = null

                                        // A missing body or one that is not a JSON object makes
                                        // parsing or asJsonObject throw, which is caught below.
                                        try {
                                            jsonObject = JsonParser.parseString(errorBodyString)
                                            message = jsonObject?.asJsonObject?.get("message")?.asString
                                        } catch (e: Throwable) {
                                            // After recording the parse failure, both values are
                                            // reset so later errors carry nulls rather than
                                            // partial results.
                                            Firebase.crashlytics.recordException(e)
                                            jsonObject = null
                                            message = null
                                        }

                                        // Any 5xx becomes ServerError whatever the message; for
                                        // example, 503 with body {"message":"down"} gives
                                        // ServerError(body, "down").
                                        when (code) {
                                            in 500..599 -> NetworkServiceError.ServerError(
                                                errorBodyString,
                                                message
                                            )

                                            else -> {
                                                if (message != null) {

                                                    // Case-insensitive prefix test, so a message that
                                                    // starts with the unauthorized text maps to
                                                    // Unauthorized even when text follows it.
                                                    if (message.uppercase()
                                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                                    ) {
                                                        AuthenticationError.Unauthorized
                                                    } else {
                                                        // The uppercased message is compared with rawValue
                                                        // as stored, so a branch matches only when that
                                                        // rawValue is itself uppercase.
                                                        val createTrainingErrorMatch = when (message.uppercase()) {
                                                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateTrainingError.MissingMandatoryFields
                                                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->  CreateTrainingError.NotEnoughPermissions
                                                            ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ExerciseNotFound
                                                            ErrorMessage.PARENT_EXERCISE_DELETED.rawValue -> CreateTrainingError.ParentExerciseDeleted
                                                            ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue ->  CreateTrainingError.ParentExerciseNotFound
                                                            ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue -> CreateTrainingError.NoValidSubscriptionDateFound
                                                            ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue -> CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired

                                                            else -> {
                                                                // Messages that contain the invalid-field-format
                                                                // text keep the uppercased message in the error; any
                                                                // other unmatched message yields null and falls back
                                                                // to InvalidResponse.
                                                                if (message.uppercase().contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue)) {
                                                                    CreateTrainingError.InvalidFieldFormat(message.uppercase())
                                                                }
                                                                else {
                                                                    null
                                                                }
                                                            }

                                                        } ?: NetworkServiceError.InvalidResponse(
                                                            code,
                                                            errorBodyString,
                                                            jsonObject,
                                                            message
                                                        )

                                                        // Calls the callback directly and returns from
                                                        // onResponse, so the shared callback call at the end
                                                        // of onResponse is skipped for this path.
                                                        callback(Result.failure(createTrainingErrorMatch))
                                                        return
                                                    }


                                                } else {
                                                    // Without a parsed message, the error keeps the
                                                    // code, the raw body and any parsed JSON for the
                                                    // caller to inspect.
                                                    NetworkServiceError.InvalidResponse(
                                                        code,
                                                        errorBodyString,
                                                        jsonObject,
                                                        message
                                                    )
                                                }
                                            }
                                        }

                                    }
                                }
                                // Wraps whichever error the branches chose; every path through the
                                // when that reaches here produces one.
                                Result.failure(err)
                            } else {
                                // Reached only with a 2xx code and a non-null body.
                                Result.success(value)
                            }
                            // Single exit for every response outcome except the
                            // CreateTrainingError path, which reports earlier.
                            callback(result)
                        }

                        // Transport failures never reach onResponse; host lookup and socket
                        // timeouts keep their exception as the cause, and all others become a
                        // generic Failure.
                        override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
                            if (t is UnknownHostException) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(t)
                                        )
                                    )
                                )
                            } else if (t is SocketTimeoutException) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.Timeout(t)
                                        )
                                    )
                                )
                            } else {
                                callback(Result.failure(NetworkServiceError.Failure(t)))
                            }
                        }
                    })
                }
                // On the paths that get past the connectivity check, the call is stored here even
                // if the availability check later rejects it.
                callRef.element = call
            } catch (e: Throwable) {
                // Catches exceptions thrown synchronously while registering the token, building
                // the call or checking availability, then records them.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }

        }
        // On a failed refresh, the original error is passed on instead of the refresh exception,
        // which is only logged by message.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
