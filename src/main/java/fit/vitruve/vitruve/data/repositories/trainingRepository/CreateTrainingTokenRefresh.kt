/*
 * Handles the result of a token refresh for a training-creation request. On success it registers
 * the new token, builds a create-training call with a bearer header, checks device connectivity
 * and then backend availability, and only then enqueues the call. Every outcome reaches the single
 * `callback` as a Result: HTTP statuses, server error messages and transport exceptions are each
 * mapped to a typed error. The built call is stored in `callRef` so whoever holds that reference
 * can reach it, and a failed refresh passes the original error through unchanged.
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
 * Retries training creation once a token refresh completes. On refresh failure the caller gets the
 * original `error`, not the refresh failure. The request is authorized with the refreshed value,
 * which also goes into the FirebaseToken registration.
 */
class CreateTrainingTokenRefresh(val callback: (Result<CreatedTrainingDto>) -> Unit,
                                 val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>>,
                                 val error: Throwable,
                                 val repository: DefaultTrainingRepository,
                                 val token: String,
                                 val training: NewTrainingDto): (Result<String>) -> Unit {
    /**
     * Called with the refresh outcome; the success branch and the failure branch below are
     * mutually exclusive, so `callback` fires once per path taken here.
     */
    override fun invoke(result: Result<String>) {
        if(result.isSuccess) {
            try {
                // The factory is registered before the request is built, so it is in place even if
                // the connectivity checks later fail; `getOrThrow` cannot throw here because
                // `isSuccess` was checked.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(result.getOrThrow()))
                // The call is only built here, not sent; it is enqueued further down, and only
                // once both availability checks pass.
                val call = repository.trainingServiceDataSource
                    .createTraining(BearerToken(result.getOrThrow()).toString(), training)

                // Local connectivity is checked synchronously first; if it fails, the backend
                // check never runs and the built call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository: AvailabilityRepository =
                        getInjected(AvailabilityRepository::class)
                    // The backend check reports asynchronously, so the enqueue and every response
                    // mapping below run inside this callback rather than in `invoke` itself.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.BackendServerUnreachable
                                )
                            ))
                        } else {
                            call.enqueue(object : Callback<CreatedTrainingDto> {
                                override fun onResponse(call: Call<CreatedTrainingDto>,
                                                        response: Response<CreatedTrainingDto>) {
                                    // The status is read from the raw OkHttp response so it is
                                    // available for both successful and error responses.
                                    val statusCode = response.raw().code
                                    val body =
                                        if (response.isSuccessful) {
                                            /* Server returned a typical JSON response */
                                            response.body()
                                        } else {
                                            // Any non-2xx response yields a null body, so later
                                            // branches can rely on a non-null body meaning a 2xx
                                            // status.
                                            null
                                        }

                                    when {
                                        /* When no response body is expected, any 2xx status counts as success */
                                        CreatedTrainingDto::class == Unit::class && statusCode in 200..299 -> {
                                            callback(Result.success(Unit as CreatedTrainingDto))
                                        }
                                        /* Missing body or non-2xx status: map the response to an error */
                                        (body == null) || (statusCode !in 200..299) -> {
                                            // Because `body` is already null for every non-2xx
                                            // status, this branch also catches a 2xx response
                                            // whose body is empty; that case falls to the `else`
                                            // mapping with its 2xx status.
                                            callback(when (statusCode) {
                                                401 -> {
                                                    Result.failure(
                                                        AuthenticationError.Unauthorized
                                                    )
                                                }
                                                // A 408 carries no exception, so the timeout is
                                                // built with a null cause, unlike the socket timeout
                                                // in `onFailure`.
                                                408 -> {
                                                    Result.failure(
                                                        NetworkServiceError.ConnectionError(
                                                            ConnectionFailure.Timeout(null)
                                                        )
                                                    )
                                                }
                                                else -> {
                                                    // The error body is read once into a string and
                                                    // reused for parsing and for the error values below.
                                                    val errorBody =
                                                        response.errorBody()?.string()
                                                    var jsonElement: JsonElement?
                                                    var errorMessage: String?

                                                    try {
                                                        // A null body, malformed JSON, a top-level value
                                                        // that is not an object, or a `message` that is not
                                                        // a string all throw here and land in the catch,
                                                        // leaving both values null.
                                                        jsonElement = JsonParser.parseString(errorBody)
                                                        errorMessage = jsonElement?.asJsonObject?.get("message")?.asString
                                                    } catch(throwable: Throwable) {
                                                        // Parse failures are only reported to Crashlytics;
                                                        // the request still produces a mapped error from the
                                                        // status code alone.
                                                        Firebase.crashlytics.recordException(throwable)
                                                        errorMessage = null
                                                        jsonElement = null
                                                    }

                                                    // Server errors take precedence over any message:
                                                    // for example, a 503 with a parseable `message`
                                                    // still becomes a ServerError carrying both the raw
                                                    // body and the message.
                                                    if (statusCode in 500..599) {
                                                        Result.failure(
                                                            NetworkServiceError.ServerError(errorBody,errorMessage)
                                                        )
                                                    } else if (errorMessage == null) {
                                                        // Reached for non-5xx statuses with no usable
                                                        // message; for example, a 400 whose body is "[]"
                                                        // fails `asJsonObject`, so it maps to
                                                        // InvalidResponse(400, "[]", null, null).
                                                        Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                statusCode,
                                                                errorBody,
                                                                jsonElement,
                                                                null
                                                            )
                                                        )
                                                    } else {
                                                        // Both sides are uppercased, so the prefix test
                                                        // ignores case.
                                                        if (errorMessage.uppercase()
                                                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                                            /* Messages starting with UNAUTHORIZED are treated as authentication errors */
                                                            Result.failure(
                                                                AuthenticationError.Unauthorized
                                                            )
                                                        } else {
                                                            // This local `error` shadows the constructor's
                                                            // `error`; the refresh-failure path at the end of
                                                            // `invoke` still uses the constructor value. Only
                                                            // the message is uppercased here, so each raw value
                                                            // is compared exactly as it stands.
                                                            val error: Throwable? = when (errorMessage.uppercase()) {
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
                                                                else -> {
                                                                    when {
                                                                        // When there is no exact match, a substring check on
                                                                        // the uppercased message decides whether it is a
                                                                        // field-format error, and the whole uppercased
                                                                        // message is passed along.
                                                                        errorMessage.uppercase()
                                                                            .contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue) -> {
                                                                            CreateTrainingError.InvalidFieldFormat(
                                                                                errorMessage.uppercase()
                                                                            )
                                                                        }
                                                                        else -> {
                                                                            // Null means the message was recognised by none of
                                                                            // the cases above; the code below then keeps the
                                                                            // message inside a generic InvalidResponse.
                                                                            null
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                            if (error != null) {
                                                                Result.failure(error)
                                                            } else {
                                                                Result.failure(
                                                                    NetworkServiceError.InvalidResponse(
                                                                        statusCode,
                                                                        errorBody,
                                                                        jsonElement,
                                                                        errorMessage
                                                                    )
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            })
                                        }
                                        else -> {
                                            // `body` is non-null here because the preceding branch
                                            // takes every null body, so the assertion cannot fail
                                            // on this path.
                                            callback(Result.success(body!!))
                                        }
                                    }
                                }

                                // Transport failures with no HTTP response are mapped by exception
                                // type: host resolution and socket timeouts get specific
                                // connection errors, and anything else is wrapped as a generic
                                // Failure.
                                override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.CannotResolveHost(t)
                                                    )
                                                )
                                            )
                                        }
                                        is SocketTimeoutException -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(t)
                                                    )
                                                )
                                            )
                                        }
                                        else -> {
                                            callback(Result.failure(NetworkServiceError.Failure(t)))
                                        }
                                    }
                                }
                            })
                        }
                    }
                }
                // Assigned once the availability check has been started, whichever branch runs
                // afterwards, so the reference is set even when the call is never enqueued.
                callRef.element = call
            } catch (throwable: Throwable) {
                // Any exception while registering the token, building the call or starting the
                // checks is reported to the caller first and then recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }

        // `exceptionOrNull` is null on success, so this runs only for a failed refresh; the
        // refresh exception itself is logged but never forwarded.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
