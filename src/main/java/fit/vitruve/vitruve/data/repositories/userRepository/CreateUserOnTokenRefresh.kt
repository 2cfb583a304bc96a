/*
 * Creates a user once a token refresh completes, and reports the outcome through `callback` as a
 * `Result<UserDto>`. If the refresh succeeds, it registers a supplier for the new token and builds
 * a create-user call that is authenticated with it. It then checks device connectivity and backend
 * availability before it enqueues the call. HTTP statuses, error bodies and transport exceptions
 * are mapped into the app's error types. If the refresh fails, it reports the `error` it was given
 * at construction, and the built call is published through `callRef`.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateUserError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.NewVitruveUserDto
import fit.vitruve.vitruve.data.models.user.UserDto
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
 * Used as the completion handler of a token refresh: `user` is the payload to create, `callRef`
 * receives the Retrofit call it builds, and `error` is the failure reported if the refresh itself
 * fails.
 */
internal class CreateUserOnTokenRefresh(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto,
) : (Result<String>) -> Unit {

    /**
     * Only one of the two branches runs, because `result` holds either the new token or a failure.
     */
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Later lookups of FirebaseToken resolve through this supplier, so they see
                // `newToken`. The create call below authenticates with `newToken` too.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))

                // The call is built before any availability check, so `callRef` receives it even
                // when it is never enqueued because the device or backend is unreachable.
                val call: Call<UserDto> = repository.userServiceDataSource.createUser(
                    BearerToken(newToken).toString(),
                    user
                )

                // Device connectivity is checked first; when it is missing, the backend probe and
                // the request are both skipped.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    // Check if the backend is reachable
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    // The request is enqueued only inside this callback. `callRef.element` is
                    // assigned after `isAvailable` returns, so whether that assignment comes
                    // before or after the enqueue depends on when `isAvailable` invokes this
                    // lambda.
                    availabilityRepository.isAvailable { available: Boolean ->
                        if (!available) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                                )
                            )
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<UserDto> {
                            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
                                // The raw HTTP status drives every decision below, independent of
                                // how Retrofit classified the response.
                                val statusCode: Int = response.raw().code

                                @Suppress("NAME_SHADOWING")
                                val body: UserDto? = if (response.isSuccessful) response.body() else null
                                if (UserDto::class.java == Unit::class.java && statusCode in 200.rangeTo(299)) {
                                    // Valid status code and no result requested
                                    @Suppress("CAST_NEVER_SUCCEEDS")
                                    callback(Result.success(Unit as UserDto))
                                    return
                                }

                                // Success needs both a 2xx status and a non-null body. For
                                // example, a 204 with no body is not treated as success: its error
                                // body is null, so `errorMessage` stays null and it ends as
                                // `InvalidResponse(204, null, null, null)`.
                                @Suppress("NAME_SHADOWING")
                                if (body != null && statusCode in 200.rangeTo(299)) {
                                    // Valid status code and valid result
                                    callback(Result.success(body))
                                    return
                                }
                                // Invalid status code and/or no result

                                val error: Result<UserDto> = when (statusCode) {
                                    // A 401 is mapped straight to `Unauthorized` without reading
                                    // the error body.
                                    401 -> {
                                        Result.failure(AuthenticationError.Unauthorized)
                                    }

                                    // A 408 becomes a timeout with no cause, unlike transport
                                    // timeouts in `onFailure`, which carry the exception.
                                    408 -> {
                                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                    }

                                    else -> {
                                        // The error body is read into a string once and then
                                        // reused, both for parsing and as the raw text in the
                                        // error objects.
                                        val errorBodyString: String? = response.errorBody()?.string()
                                        var errorBodyJson: JsonElement? = null
                                        var errorMessage: String? = null
                                        // Parsing fails when the body is not JSON, is not an
                                        // object, or has no string `message`. Any exception is
                                        // recorded to Crashlytics, and both values are reset to
                                        // null, which routes the response to `ServerError` for 5xx
                                        // and to `InvalidResponse` otherwise.
                                        try {
                                            errorBodyJson = JsonParser.parseString(errorBodyString)
                                            errorMessage = errorBodyJson?.asJsonObject?.get("message")?.asString
                                        } catch (e: Throwable) {
                                            Firebase.crashlytics.recordException(e)
                                            errorBodyJson = null
                                            errorMessage = null
                                        }

                                        when {
                                            /* Server error */
                                            statusCode in 500.rangeTo(599) -> {
                                                // Server errors take precedence over any parsed
                                                // message, so a 503 with a `message` still becomes
                                                // `ServerError`, with the raw body and the message
                                                // (possibly null).
                                                Result.failure(
                                                    NetworkServiceError.ServerError(
                                                        errorBodyString,
                                                        errorMessage = errorMessage,
                                                    )
                                                )
                                            }

                                            // After this branch, `errorMessage` is known to be
                                            // non-null. The following branch matches its prefix
                                            // against the unauthorized message case-insensitively,
                                            // so a 400 whose message starts with that text becomes
                                            // `Unauthorized`.
                                            errorMessage == null -> {
                                                /* Invalid response */
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorBodyString,
                                                        errorBodyJson,
                                                        errorMessage = null,
                                                    )
                                                )
                                            }

                                            // Check if the message starts with the unauthorized prefix
                                            errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                // Unauthorized
                                                Result.failure(AuthenticationError.Unauthorized)
                                            }

                                            else -> {
                                                /* Validation error */

                                                Result.failure(
                                                    when (errorMessage.uppercase()) {
                                                        // The uppercased message is compared against each
                                                        // `rawValue` as it stands, so a match requires the
                                                        // `rawValue` to be spelled in upper case. Any
                                                        // message that matches none of these values falls
                                                        // back to `InvalidResponse`, keeping the status, raw
                                                        // body, JSON and message.
                                                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateUserError.MissingMandatoryFields()
                                                        ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> CreateUserError.InvalidSportsFieldFormat()
                                                        ErrorMessage.INVALID_NAME_LENGTH.rawValue -> CreateUserError.InvalidNameLength()
                                                        ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> CreateUserError.InvalidLastNameLength()
                                                        ErrorMessage.INVALID_HEIGHT.rawValue -> CreateUserError.InvalidHeightValue()
                                                        ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> CreateUserError.InvalidWeightsFormat()
                                                        ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> CreateUserError.InvalidBirthDate()
                                                        ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue -> CreateUserError.InvalidRegisteredFieldFormat()
                                                        else -> null
                                                    } ?: NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorBodyString,
                                                        errorBodyJson,
                                                        errorMessage = errorMessage,
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                                // Every non-success path in `onResponse` ends here with the single
                                // failure chosen above.
                                callback(error)
                            }

                            // Transport-level failures are split by exception type:
                            // `UnknownHostException` becomes `CannotResolveHost`,
                            // `SocketTimeoutException` becomes a `Timeout` that carries the
                            // exception, and anything else is wrapped in `Failure`.
                            override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                when (t) {
                                    is UnknownHostException -> {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(
                                                        t
                                                    )
                                                )
                                            )
                                        )
                                    }

                                    is SocketTimeoutException -> {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(
                                                        t
                                                    )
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

                // This assignment runs on every path of the success branch that reaches it,
                // including when the device has no network. It is skipped only when an exception
                // aborts the block earlier.
                callRef.element = call
            } catch (e: Throwable) {
                // Exceptions thrown synchronously in this block, such as while registering the
                // supplier, building the call or checking the network, are reported as `Failure`
                // and recorded. Exceptions thrown later inside the Retrofit callbacks are not
                // caught here.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the original `error` passed in at construction, not the
            // exception from the failed refresh, which is discarded after logging.
            callback(Result.failure(error))
        }
    }
}
