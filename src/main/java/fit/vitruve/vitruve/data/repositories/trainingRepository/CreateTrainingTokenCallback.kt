/*
 * Finishes creating a training after a token refresh. When the refresh yields a new token, it
 * registers that token as the FirebaseToken singleton and builds the create-training call with it
 * as a bearer token. It then checks device network and backend availability before enqueueing the
 * call. Network errors, unreachable backends, HTTP status codes and parsed error messages all
 * reach the caller as a Result through the callback. When the refresh fails, the error supplied to
 * the constructor is reported instead, and the built call is stored in the shared reference passed
 * in.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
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
 * Handles the result of refreshing the Firebase token: on success the
 * training is created with the new token, otherwise the original error
 * is reported to the callback.
 */
internal class CreateTrainingTokenCallback(
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val training: NewTrainingDto
) : (Result<String>) -> Unit {
    /**
     * Two separate paths handle the result: onSuccess handles a refreshed token, and the check at
     * the end handles a failed refresh.
     */
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Registers the refreshed token under FirebaseToken before any request is built
                // with it.
                registerSingleton<FirebaseToken> { FirebaseTokenFactory(newToken).invoke() }
                // The call is only built here. It is not sent until the enqueue further down, and
                // it stays unsent when either availability check fails.
                val call = repository.trainingServiceDataSource.createTraining(
                    BearerToken(newToken).toString(),
                    training,
                )
                // Device connectivity is checked first, so an offline device fails with
                // NetworkUnavailable without asking the backend.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        {
                            // A false answer reports BackendServerUnreachable and returns before
                            // the call is enqueued.
                            if (!it) {
                                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                                return@isAvailable
                            }

                            // Maps a Retrofit response or transport failure to a Result using the
                            // app's error types.
                            val enqueuedCall = object : Callback<CreatedTrainingDto> {
                                override fun onResponse(
                                    call: Call<CreatedTrainingDto>,
                                    response: Response<CreatedTrainingDto>
                                ) {
                                    // The status code of the raw response drives every branch of
                                    // the mapping below.
                                    val statusCode = response.raw().code
                                    // A body is kept only for successful responses. A 2xx response
                                    // with a null body is not a success and falls through to
                                    // error-body parsing, so a 204 with no body ends as
                                    // InvalidResponse(204, ...).
                                    val body: Result<CreatedTrainingDto> = response.let {
                                        if (it.isSuccessful) {
                                            it.body()
                                        } else null
                                    }.let {
                                        run {
                                            if (CreatedTrainingDto::class == Unit::class && statusCode in 200..299)
                                                return@run Result.success(Unit as CreatedTrainingDto)
                                            else if (it != null && statusCode in 200..299)
                                                return@run Result.success(it)
                                            else if (statusCode == 401)
                                                // 401 and 408 are mapped from the status alone,
                                                // before the error body is read.
                                                return@run Result.failure(AuthenticationError.Unauthorized)
                                            else if (statusCode == 408) {
                                                return@run Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )
                                                )
                                            }
                                            val errorBodyRaw = it.let {
                                                response.errorBody()?.string()
                                            }
                                            // Any exception while parsing the error body or
                                            // reading its string message field is recorded to
                                            // Crashlytics and yields null for both the JSON and
                                            // the message, instead of failing the callback.
                                            val (errorBodyJson, errorMessage) = runCatching {
                                                val json = JsonParser.parseString(errorBodyRaw)
                                                json to json?.asJsonObject?.get("message")?.asString
                                            }.onFailure {
                                                Firebase.crashlytics.recordException(
                                                    it
                                                )
                                            }.getOrElse { null to null }
                                            // Any 5xx becomes ServerError whether or not a message
                                            // was found. For example, a 503 with a non-JSON body
                                            // gives ServerError(raw, null).
                                            if (statusCode in 500..599)
                                                return@run Result.failure(
                                                    NetworkServiceError.ServerError(
                                                        errorBodyRaw, errorMessage
                                                    )
                                                )
                                            // A non-5xx response without a message cannot be
                                            // classified further, so it is reported as
                                            // InvalidResponse with the status code and raw body.
                                            errorMessage ?: return@run Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode, errorBodyRaw, errorBodyJson, null
                                                )
                                            )
                                            // The message is first matched case-insensitively by
                                            // prefix against UNAUTHORIZED. The other known
                                            // messages must equal the uppercased message exactly,
                                            // so a rawValue only matches if it is itself
                                            // uppercase.
                                            val error = when {
                                                errorMessage.uppercase(Locale.ROOT).startsWith(
                                                    ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)
                                                ) -> AuthenticationError.Unauthorized
                                                else -> when (val upperMessage = errorMessage.uppercase(Locale.ROOT)) {
                                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateTrainingError.MissingMandatoryFields
                                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> CreateTrainingError.NotEnoughPermissions
                                                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ExerciseNotFound
                                                    ErrorMessage.PARENT_EXERCISE_DELETED.rawValue -> CreateTrainingError.ParentExerciseDeleted
                                                    ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ParentExerciseNotFound
                                                    ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue -> CreateTrainingError.NoValidSubscriptionDateFound
                                                    ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue -> CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
                                                    else -> when {
                                                        // A message that merely contains the
                                                        // invalid-field-format marker keeps its uppercased
                                                        // text inside InvalidFieldFormat. Any other
                                                        // unmatched message becomes InvalidResponse carrying
                                                        // the original message.
                                                        upperMessage.contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue)
                                                        -> CreateTrainingError.InvalidFieldFormat(upperMessage)
                                                        else -> return@run Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                statusCode,
                                                                errorBodyRaw,
                                                                errorBodyJson,
                                                                errorMessage
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                            return@run Result.failure(error)
                                        }
                                    }
                                    // Each response produces a single callback with the mapped
                                    // result.
                                    callback(body)
                                }

                                // Handles transport failures that have no HTTP response. Host
                                // lookup failures and socket timeouts get their own
                                // ConnectionFailure, and everything else is wrapped as Failure.
                                override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException -> callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(t)
                                                )
                                            )
                                        )
                                        is SocketTimeoutException -> callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(
                                                        t
                                                    )
                                                )
                                            )
                                        )
                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            }
                            // Enqueues asynchronously, so the result arrives later through
                            // onResponse or onFailure.
                            call.enqueue(enqueuedCall)
                        }
                    )
                }
                // The call is stored in the shared reference even when a failed check kept it from
                // being enqueued.
                callRef.element = call
            } catch (throwable: Throwable) {
                // Any exception while registering, building the call or running the checks is
                // reported as a Failure and recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }
        // A failed refresh reports the error stored in this class, not the refresh exception,
        // which is discarded apart from a fixed log line.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
