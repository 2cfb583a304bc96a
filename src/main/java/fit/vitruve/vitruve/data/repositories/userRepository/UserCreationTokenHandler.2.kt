/*
 * Handles the result of a token refresh and, when a new token arrives, sends a create-user request
 * with it and turns every outcome into a Result<UserDto> for the caller's callback. A successful
 * refresh registers the new token, builds the Retrofit call, checks local network and then backend
 * availability, and only then enqueues the call. The HTTP response or transport failure is mapped
 * to AuthenticationError, NetworkServiceError or CreateUserError values. The built call is stored
 * in the shared callRef holder, and a failed refresh forwards the error given at construction
 * instead of the refresh failure.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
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
 * Works as a plain (Result<String>) -> Unit function, so it can be passed wherever a token-refresh
 * result handler is expected. The callback receives the final outcome, callRef is a mutable holder
 * that receives the built call, error is the throwable reported if the refresh fails, token is
 * kept as given, and user is the payload sent to createUser.
 */
class UserCreationTokenHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto
) : Function1<Result<String>, Unit> {
    /**
     * On success each path invokes the callback at most once: an offline check, an unavailable
     * backend, a mapped HTTP response, a transport failure, or an exception thrown while the steps
     * run. On failure it reports the stored error.
     */
    override fun invoke(response: Result<String>) {
        val callback = this.callback
        val callRef = this.callRef
        response.onSuccess { newToken ->
            try {
                // The refreshed token is registered before the request is built, so it is in place
                // whether or not the request is later sent.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                // The request is built with newToken.
                val call = repository
                    .userServiceDataSource
                    .createUser(BearerToken(newToken).toString(), user)

                // The call is already built at this point, so even when the device is offline it
                // is still stored in callRef below, though it is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                cause = ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // Enqueueing happens only inside this availability callback, and only when it
                    // reports true.
                    getInjected(AvailabilityRepository::class).isAvailable { available ->
                        if (!available) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        cause = ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            // Returns from the lambda only, so the call is left unenqueued while
                            // the outer method carries on to store it in callRef.
                            return@isAvailable
                        }

                        call.enqueue(
                            object : Callback<UserDto> {
                                override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
                                    // The status code read from the raw response drives every
                                    // branch below.
                                    val code = response.raw().code
                                    // The body is read only for successful responses; for any
                                    // other status it stays null and the error body is used
                                    // instead.
                                    val responseBody = if (response.isSuccessful) {
                                        response.body()
                                    } else {
                                        null
                                    }
                                    // Generic handling for Unit responses; never matches for UserDto
                                    val result: Result<UserDto> = if (UserDto::class == Unit::class && 200 <= code && code < 300) {
                                        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                                        Result.success(Unit as UserDto)
                                    } else if (responseBody != null &&
                                        200 <= code && code < 300
                                    ) {
                                        // A 2xx status with a non-null body is the only case here
                                        // that yields a user.
                                        Result.success(responseBody)
                                    } else {
                                        // Reached for non-2xx codes and also for a 2xx response
                                        // whose body is null; for example, 204 with no body falls
                                        // through to the else branch and, with no message found,
                                        // ends as InvalidResponse with code 204.
                                        when (code) {
                                            // 401 and 408 are mapped directly, without reading the
                                            // error body.
                                            401 -> Result
                                                .failure(
                                                    AuthenticationError
                                                        .Unauthorized
                                                )

                                            408 -> Result
                                                .failure(
                                                    NetworkServiceError
                                                        .ConnectionError(
                                                            cause = ConnectionFailure
                                                                .Timeout(
                                                                    cause = null
                                                                )
                                                        )
                                                )

                                            else -> {
                                                // The error body is read once here, and the same
                                                // string is passed to every error built below; it
                                                // can be null.
                                                val errorBody = response.errorBody()?.string()
                                                // Any exception while parsing or pulling out the
                                                // message, for example a body that is not a JSON
                                                // object, is recorded in Crashlytics and leaves both
                                                // values null instead of failing the response.
                                                val (parsedElement, errorMessage) =
                                                    try {
                                                        val parsedElement =
                                                            JsonParser.parseString(
                                                                errorBody
                                                            )
                                                        val errorMessage =
                                                            parsedElement
                                                                ?.asJsonObject
                                                                ?.get("message")
                                                                ?.asString
                                                        parsedElement to errorMessage
                                                    } catch (ex: Throwable) {
                                                        Firebase
                                                            .crashlytics
                                                            .recordException(ex)
                                                        null to null
                                                    }

                                                // Every 5xx code becomes ServerError, checked before
                                                // the message, so a 500 whose message starts with
                                                // the unauthorized text is still a server error.
                                                if (500 <= code && code < 600) {
                                                    Result
                                                        .failure(
                                                            NetworkServiceError
                                                                .ServerError(
                                                                    rawBody = errorBody,
                                                                    message = errorMessage
                                                                )
                                                        )
                                                } else if (errorMessage == null) {
                                                    // With no message, the raw body and any parsed JSON
                                                    // are kept so the caller can inspect them.
                                                    Result
                                                        .failure(
                                                            NetworkServiceError
                                                                .InvalidResponse(
                                                                    code = code,
                                                                    rawBody = errorBody,
                                                                    jsonPayload = parsedElement,
                                                                    message = null
                                                                )
                                                        )
                                                } else if (errorMessage
                                                        .uppercase()
                                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                                ) {
                                                    // The unauthorized check ignores case and needs only
                                                    // a prefix; for example, code 403 with the message
                                                    // "unauthorized token" gives
                                                    // AuthenticationError.Unauthorized, provided the
                                                    // rawValue is "unauthorized".
                                                    Result
                                                        .failure(
                                                            AuthenticationError
                                                                .Unauthorized
                                                        )
                                                } else {
                                                    // Unlike the prefix check above, this compares the
                                                    // uppercased message for exact equality with each
                                                    // rawValue, so a message with extra text or a
                                                    // rawValue holding lowercase letters matches no case
                                                    // and falls to null.
                                                    val createUserError = when (errorMessage
                                                        .uppercase()) {
                                                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateUserError
                                                            .MissingMandatoryFields()

                                                        ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> CreateUserError
                                                            .InvalidSportsFieldFormat()

                                                        ErrorMessage.INVALID_NAME_LENGTH.rawValue -> CreateUserError.InvalidNameLength()

                                                        ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> CreateUserError.InvalidLastNameLength()

                                                        ErrorMessage.INVALID_HEIGHT.rawValue -> CreateUserError.InvalidHeightValue()

                                                        ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> CreateUserError.InvalidWeightsFormat()

                                                        ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> CreateUserError.InvalidBirthDate()

                                                        ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue -> CreateUserError.InvalidRegisteredFieldFormat()

                                                        else -> null
                                                    }

                                                    // A recognised validation message becomes a specific
                                                    // CreateUserError; any other message becomes
                                                    // InvalidResponse with that message attached.
                                                    if (createUserError != null) {
                                                        Result
                                                            .failure(createUserError)
                                                    } else {
                                                        Result
                                                            .failure(
                                                                NetworkServiceError
                                                                    .InvalidResponse(
                                                                        code = code,
                                                                        rawBody = errorBody,
                                                                        jsonPayload = parsedElement,
                                                                        message = errorMessage
                                                                    )
                                                            )
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Each response ends in exactly one callback invocation with
                                    // the mapped result.
                                    callback(result)
                                }

                                // Handles failures where no HTTP response arrived. A DNS failure
                                // becomes CannotResolveHost and a socket timeout becomes Timeout,
                                // each keeping the original throwable, while anything else is
                                // wrapped in Failure.
                                override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException -> callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    cause = ConnectionFailure.CannotResolveHost(cause = t)
                                                )
                                            )
                                        )

                                        is SocketTimeoutException -> callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    cause = ConnectionFailure.Timeout(cause = t)
                                                )
                                            )
                                        )

                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            }
                        )
                    }
                }

                // Runs after both branches, so callRef holds the built call whether or not it was
                // enqueued; it is skipped only if an earlier step threw.
                callRef.element = call
            } catch (ex: Throwable) {
                // Catches exceptions thrown while the steps above run during this invoke; the
                // caller is told before the exception is recorded.
                callback(Result.failure(NetworkServiceError.Failure(ex)))
                Firebase.crashlytics.recordException(ex)
            }
        }.onFailure {
            // The refresh failure itself is only logged and not passed on; the callback receives
            // the error supplied at construction.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
