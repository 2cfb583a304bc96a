/*
 * Resumes a training-creation request after a token refresh. On a successful refresh it registers
 * the new token and builds a fresh create-training call with it. It then checks device
 * connectivity and backend availability, and only then enqueues the call. The HTTP response or
 * transport failure is translated into a Result for the callback, and the new call is written into
 * the shared callRef. If the refresh failed, the error that originally triggered it is forwarded
 * instead.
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
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Used as a function object that takes the refresh outcome. `error` is the failure being recovered
 * from, `repository` supplies the training data source, and `training` is the payload that is sent
 * again.
 */
class CreateTrainingTokenHandler(
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val training: NewTrainingDto,
) : (Result<String>) -> Unit {
    /**
     * Only one of the two branches below runs for a given result, because a Result is either
     * success or failure.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                // Register a new token provider with the new token
                val newToken = result.getOrThrow()
                // The provider is registered before any connectivity check, so it stays registered
                // even when the request is later abandoned for lack of network or backend.
                registerSingleton(NewTokenProvider(newToken))

                // Create a new Retrofit API call
                val newCall = repository.trainingServiceDataSource.createTraining(
                    BearerToken(newToken).toString(),
                    training,
                )
                // The call has already been built at this point, so when there is no network it is
                // stored in callRef at the end but never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    // No internet.
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // `isAvailable` reports through a lambda, so the enqueue and the callback can
                    // happen after invoke has returned and after callRef was assigned.
                    val availabilityRepository: AvailabilityRepository = getInjected()

                    // Check for backend server availability before the request
                    availabilityRepository.isAvailable { availabilityResult ->
                        when (availabilityResult) {
                            // When the backend is reported down, the call is not enqueued and the
                            // callback gets BackendServerUnreachable.
                            false -> {
                                // Return failure because the backend server is down
                                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            }

                            true -> {
                                // Enqueue the new call
                                newCall.also { call ->
                                    call.enqueue(object : Callback<CreatedTrainingDto> {
                                        override fun onResponse(
                                            call: Call<CreatedTrainingDto>,
                                            response: Response<CreatedTrainingDto>
                                        ) {
                                            // The status comes from the raw response, and
                                            // `dtoBody` is non-null only for a successful response
                                            // whose body was deserialized.
                                            val code = response.raw().code
                                            val dtoBody = response.let { if (it.isSuccessful) it.body() else null }

                                            // Handle successful responses that don't require a body (e.g., Unit type)
                                            val isUnitType = CreatedTrainingDto::class == Unit::class

                                            if (isUnitType && code in 200..299) {
                                                // Return success for Unit type responses
                                                return callback(Result.success(Unit as CreatedTrainingDto))
                                            }

                                            // Handle responses with a valid body
                                            dtoBody?.let { body ->
                                                if (code in 200..299) {
                                                    // Success requires both a 2xx code and a body. A 2xx
                                                    // response with an empty body falls through to the
                                                    // status and error-body handling below.
                                                    return callback(Result.success(body))
                                                }
                                            }

                                            // Handle specific HTTP status codes
                                            when (code) {
                                                // A 401 is mapped to Unauthorized before the error
                                                // body is read, so any server message is ignored.
                                                401 -> {
                                                    // Unauthorized
                                                    return callback(Result.failure(AuthenticationError.Unauthorized))
                                                }

                                                // A 408 status has no throwable, so Timeout gets a
                                                // null cause. This differs from the socket-timeout
                                                // path in onFailure, which passes one.
                                                408 -> {
                                                    // Request Timeout
                                                    val timeoutException = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                                    return callback(Result.failure(timeoutException))
                                                }
                                            }

                                            // Parse error body
                                            val errorBodyString = response.errorBody()?.string()
                                            // Both values fall back to null when the body is
                                            // missing, is not a JSON object, or has a "message"
                                            // that cannot be read as a string. For example,
                                            // `{"message":"x"}` yields the parsed object and "x",
                                            // while `[1]` yields null to null.
                                            val (jsonObject: JsonElement?, errorMessage) = try {
                                                val parsedObject = JsonParser.parseString(errorBodyString).asJsonObject
                                                parsedObject to parsedObject["message"]?.asString
                                            } catch (e: Throwable) {
                                                // Parse failures are reported to Crashlytics and
                                                // otherwise swallowed, so a response without a JSON
                                                // body still reaches the mapping below.
                                                Firebase.crashlytics.recordException(e)
                                                null to null
                                            }

                                            // Handle server errors
                                            when (code) {
                                                in 500..599 -> {
                                                    // Any 5xx becomes ServerError no matter what the
                                                    // message says. The raw body and the message are
                                                    // passed along, and either may be null.
                                                    val serverError = NetworkServiceError.ServerError(errorBodyString, errorMessage)
                                                    return callback(Result.failure(serverError))
                                                }

                                                // Generic error with parsed JSON
                                                else -> {
                                                    // With no readable message the error cannot be
                                                    // classified, so the code, the raw body and any
                                                    // parsed object are passed on as InvalidResponse.
                                                    if (errorMessage == null) {
                                                        val invalidResponseException = NetworkServiceError.InvalidResponse(code, errorBodyString, jsonObject, errorMessage)
                                                        return callback(Result.failure(invalidResponseException))
                                                    }

                                                    // Specific error message handling
                                                    val exerciseError = when {
                                                        // The first match wins. This line uppercases both
                                                        // sides and matches on prefix. The exact-match lines
                                                        // below uppercase only the message, so they match
                                                        // only if the rawValue is itself uppercase. The last
                                                        // line matches by substring and passes the
                                                        // uppercased message. Any message that matches none
                                                        // of them becomes InvalidResponse with the original,
                                                        // unmodified message.
                                                        errorMessage.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> AuthenticationError.Unauthorized
                                                        errorMessage.uppercase(Locale.ROOT) == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateTrainingError.MissingMandatoryFields
                                                        errorMessage.uppercase(Locale.ROOT) == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> CreateTrainingError.NotEnoughPermissions
                                                        errorMessage.uppercase(Locale.ROOT) == ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ExerciseNotFound
                                                        errorMessage.uppercase(Locale.ROOT) == ErrorMessage.PARENT_EXERCISE_DELETED.rawValue -> CreateTrainingError.ParentExerciseDeleted
                                                        errorMessage.uppercase(Locale.ROOT) == ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ParentExerciseNotFound
                                                        errorMessage.uppercase(Locale.ROOT) == ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue -> CreateTrainingError.NoValidSubscriptionDateFound
                                                        errorMessage.uppercase(Locale.ROOT) == ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue -> CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
                                                        errorMessage.uppercase(Locale.ROOT).contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue) -> CreateTrainingError.InvalidFieldFormat(errorMessage.uppercase(Locale.ROOT))
                                                        else -> null
                                                    } ?: NetworkServiceError.InvalidResponse(code, errorBodyString, jsonObject, errorMessage)

                                                    // Return the error
                                                    callback(Result.failure(exerciseError))
                                                }
                                            }
                                        }

                                        // This runs when no HTTP response was received. Each
                                        // branch wraps the throwable, so the cause stays available
                                        // to callers.
                                        override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
                                            // Handle network failure exceptions based on the throwable type
                                            when (t) {
                                                is UnknownHostException -> {
                                                    // Handle unknown host exceptions (e.g., DNS resolution failure)
                                                    val hostException = NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                                    // A host that cannot be resolved is kept separate
                                                    // from other failures as CannotResolveHost.
                                                    callback(Result.failure(hostException))
                                                }

                                                is SocketTimeoutException -> {
                                                    // Handle socket timeout exceptions
                                                    val timeoutException = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                                    // Unlike the 408 path, this timeout carries the
                                                    // actual exception.
                                                    callback(Result.failure(timeoutException))
                                                }

                                                else -> {
                                                    // Handle generic network failures
                                                    val genericNetworkError = NetworkServiceError.Failure(t)
                                                    // Any other throwable is wrapped in the generic
                                                    // Failure.
                                                    callback(Result.failure(genericNetworkError))
                                                }
                                            }
                                        }
                                    })
                                }
                            }
                        }
                    }
                }

                // This is reached on every path that does not throw, including no-network and
                // backend-down, so callRef always ends up holding the newest call.
                callRef.element = newCall
            } catch (e: Throwable) {
                // If anything fails while setting up the new request, call the callback with the failure
                callback(Result.failure(NetworkServiceError.Failure(e)))
                // The callback is notified before the exception is recorded, so the failure
                // reaches the caller even if recording throws.
                Firebase.crashlytics.recordException(e)
            }
        }

        // This is a separate check, not an else. The refresh failure itself is logged only as a
        // fixed message and then discarded, and the caller receives the error that prompted the
        // refresh.
        if (result.exceptionOrNull() != null) {
            // If the token refresh fails, call the callback with the original error
            Log.e("retrofit", "Could not refresh token")
            // The original error is returned unchanged, so callers cannot tell a failed refresh
            // from the first failure.
            callback(Result.failure(error))
        }
    }
}
