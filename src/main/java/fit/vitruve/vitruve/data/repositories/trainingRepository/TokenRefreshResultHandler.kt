/*
 * Reacts to the outcome of a token refresh by retrying a training creation with the new token and
 * reporting a single Result through the stored callback. On a successful refresh, invoke registers
 * the token as a FirebaseToken singleton and builds the createTraining call with a bearer header.
 * It then checks device connectivity and backend availability, and only after both pass does it
 * enqueue the call. The Retrofit callback turns a 2xx response with a body into success, and maps
 * HTTP codes, API error messages and transport exceptions into the data layer's error types. The
 * built call is handed back through callRef, and a failed refresh forwards the error held by the
 * handler.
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

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Handles the result of a token refresh, then creates the training
private data class TokenRefreshResultHandler(
    val repository: DefaultTrainingRepository,
    val token: String,
    val training: NewTrainingDto,
    val callback: (Result<CreatedTrainingDto>) -> Unit,
    val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>>,
    val error: Throwable
) : (Result<String>) -> Unit {

    /**
     * Exactly one of the two branches below runs, because a Result is either a success or a
     * failure. On success the steps are: register the token, build the call, check the device
     * network, ask AvailabilityRepository, then enqueue. A failed check ends in a single callback
     * with a ConnectionError, and in that case the call is built but never enqueued.
     */
    override fun invoke(newToken: Result<String>) {
        if (newToken.isSuccess) {
            try {

                // A successful Result<String> holds a non-null String, so the assertion only
                // unwraps it. This local shadows the token property, which this method does not
                // read.
                val token = newToken.getOrNull()!!
                // Registration happens before the request is built. If it throws, the catch below
                // reports NetworkServiceError.Failure and no call is created.
                registerSingleton<FirebaseToken> { FirebaseToken(token) }
                // The call is only built here and nothing is sent until enqueue. It is built even
                // when the checks below stop the request.
                val call = repository.trainingServiceDataSource.createTraining(
                    BearerToken(token).toString(),
                    training
                )
                // This is checked before the backend is asked. When it fails, isAvailable is never
                // called and the callback gets NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // The answer arrives through a lambda, so enqueue may happen after this method
                    // has already returned and set callRef.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            // The device is online but the availability check failed, so this is
                            // reported as BackendServerUnreachable rather than NetworkUnavailable.
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        } else {
                            // Retrofit invokes one of onResponse or onFailure for an enqueued
                            // call, and each path below calls callback exactly once.
                            call.enqueue(object : Callback<CreatedTrainingDto> {
                                override fun onResponse(
                                    call: Call<CreatedTrainingDto>,
                                    response: Response<CreatedTrainingDto>
                                ) {
                                    // The status code is read from the raw OkHttp response, and
                                    // the body is read only for successful responses. A 2xx
                                    // without a body therefore leaves body null and falls through
                                    // to the error mapping. Example: a 204 with no body reaches
                                    // the else branch with no error body; parsing fails inside the
                                    // try, and the result is InvalidResponse(204, null, null,
                                    // null).
                                    val httpCode = response.raw().code
                                    val body = if (response.isSuccessful) response.body() else null

                                    // Condition on type (Void)
                                    if (CreatedTrainingDto::class == Unit::class && httpCode in 200..299) {
                                        callback(
                                            Result.success(
                                                Unit as CreatedTrainingDto
                                            )
                                        )
                                    } else {
                                        // Condition on response body
                                        if (body != null && httpCode in 200..299) {
                                            callback(Result.success(body))
                                        } else {
                                            // The code is not a 2XX or the body is absent
                                            // We try to handle the error code
                                            val receivedError = when (httpCode) {
                                                // A 401 is mapped before the error body is touched,
                                                // so the body is neither read nor parsed and nothing
                                                // is recorded to Crashlytics.
                                                401 -> {
                                                    AuthenticationError.Unauthorized
                                                }
                                                // Unlike the SocketTimeoutException path in
                                                // onFailure, this Timeout carries null because no
                                                // exception exists here.
                                                408 -> {
                                                    // Request timeout
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )
                                                }
                                                else -> {
                                                    // The error body is read once into a string here and
                                                    // reused for ServerError and InvalidResponse. An
                                                    // absent error body gives null.
                                                    val errorBodyString = response.errorBody()?.string()
                                                    var errorBodyDict: JsonElement? = null

                                                    var apiErrorMessage: String? = null
                                                    // Any parsing problem is caught here: malformed
                                                    // text, a JSON array or primitive (asJsonObject
                                                    // throws), or a message field that is an object,
                                                    // array or JSON null. Example: an error body of [1]
                                                    // is recorded to Crashlytics and leaves both values
                                                    // null.
                                                    try {
                                                        errorBodyDict =
                                                            JsonParser.parseString(errorBodyString)
                                                                ?.asJsonObject
                                                        apiErrorMessage =
                                                            errorBodyDict?.asJsonObject?.get("message")?.asString
                                                    } catch (e: Throwable) {
                                                        Firebase.crashlytics.recordException(e)
                                                        // Both values are reset. Without this, a partial
                                                        // parse (object read, message failed) would leave
                                                        // errorBodyDict set for the error chosen below.
                                                        errorBodyDict = null
                                                        apiErrorMessage = null
                                                    }


                                                    // Any 5xx becomes ServerError whatever its message,
                                                    // so the message mapping below applies only to codes
                                                    // other than 401 and 408 that lie outside 500..599.
                                                    // Example: a 503 with body {"message":"x"} yields
                                                    // ServerError(body, x).
                                                    if (httpCode in 500..599) {
                                                        NetworkServiceError.ServerError(
                                                            errorBodyString,
                                                            apiErrorMessage
                                                        )
                                                    } else {
                                                        // Matching order matters. The Unauthorized prefix
                                                        // test runs first, so a message starting with that
                                                        // text never reaches the exact matches below,
                                                        // whatever the status code.
                                                        if (apiErrorMessage != null) {
                                                            // We try to handle the error received from API
                                                            // Condition on the error message
                                                            if (apiErrorMessage.uppercase()
                                                                    .startsWith(
                                                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                                    )
                                                            ) {
                                                                AuthenticationError.Unauthorized
                                                            } else {
                                                                // Each branch compares the uppercased message with
                                                                // rawValue as written, so a branch can match only if
                                                                // its rawValue has no lowercase letters. The first
                                                                // matching branch wins.
                                                                when {
                                                                    apiErrorMessage.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                                                        CreateTrainingError.MissingMandatoryFields
                                                                    }
                                                                    apiErrorMessage.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                                                        CreateTrainingError.NotEnoughPermissions
                                                                    }
                                                                    apiErrorMessage.uppercase() == ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> {
                                                                        CreateTrainingError.ExerciseNotFound
                                                                    }
                                                                    apiErrorMessage.uppercase() == ErrorMessage.PARENT_EXERCISE_DELETED.rawValue -> {
                                                                        CreateTrainingError.ParentExerciseDeleted
                                                                    }
                                                                    apiErrorMessage.uppercase() == ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue -> {
                                                                        CreateTrainingError.ParentExerciseNotFound
                                                                    }
                                                                    apiErrorMessage.uppercase() == ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue -> {
                                                                        CreateTrainingError.NoValidSubscriptionDateFound
                                                                    }
                                                                    apiErrorMessage.uppercase() == ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue -> {
                                                                        CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
                                                                    }

                                                                    else -> {
                                                                        // The invalid-field check is a substring test rather
                                                                        // than an equality test. The uppercased message is
                                                                        // kept as the error's detail.
                                                                        if (apiErrorMessage.uppercase()
                                                                                .contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue)
                                                                        ) {
                                                                            CreateTrainingError.InvalidFieldFormat(
                                                                                apiErrorMessage.uppercase()
                                                                            )
                                                                        } else {
                                                                            // A message that matches none of the known texts
                                                                            // ends here. It carries the code, raw body, parsed
                                                                            // object and message so callers can inspect them.
                                                                            NetworkServiceError.InvalidResponse(
                                                                                httpCode,
                                                                                errorBodyString,
                                                                                errorBodyDict,
                                                                                apiErrorMessage
                                                                            )
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } else {

                                                            // This is reached when the body had no message or
                                                            // failed to parse. errorBodyDict may still hold an
                                                            // object that simply lacks a message field.
                                                            NetworkServiceError.InvalidResponse(
                                                                httpCode,
                                                                errorBodyString,
                                                                errorBodyDict,
                                                                null
                                                            )
                                                        }
                                                    }
                                                }

                                            }

                                            // Every response that is not a 2xx with a body ends in
                                            // exactly one failure callback carrying the mapped
                                            // error.
                                            callback(
                                                Result.failure(
                                                    receivedError
                                                )
                                            )

                                        }
                                    }
                                }

                                override fun onFailure(
                                    call: Call<CreatedTrainingDto>,
                                    t: Throwable
                                ) {
                                    // Transport failures are mapped by exception type. Any
                                    // exception other than the two listed is wrapped unchanged in
                                    // NetworkServiceError.Failure.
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
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.Failure(t)
                                                )
                                            )
                                        }
                                    }
                                }
                            })
                        }
                    }
                }
                // The call is stored after the checks have run or been scheduled, including when
                // it is never enqueued. Code sharing this Ref can reach the call once invoke has
                // returned.
                callRef.element = call
            } catch (e: Throwable) {
                // Registering the token or creating the call failed
                callback(Result.failure(NetworkServiceError.Failure(e)))
                // The callback runs before the exception is recorded. Only exceptions thrown while
                // invoke runs are caught here, not those inside the Retrofit callbacks or a
                // delayed isAvailable lambda.
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh is logged, and the callback receives the handler's stored error rather
        // than the refresh exception.
        if (newToken.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
