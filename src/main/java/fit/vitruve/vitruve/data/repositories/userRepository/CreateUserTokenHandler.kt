/*
 * Retries user creation once a fresh auth token arrives. The handler is itself the function that
 * receives the token-refresh result. On success it publishes the new token as the injected
 * FirebaseToken provider and builds the create-user request with that token as a bearer header. It
 * sends the request only after a local network check and an asynchronous backend availability
 * check both pass. HTTP errors, transport failures, failed checks and thrown exceptions are all
 * reported through the one callback as a Result carrying a typed error, and the built call is
 * written into callRef.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * The error argument is what gets reported when the refresh itself fails, user is the body sent to
 * createUser, and callback receives the final Result for each path below.
 */
internal class CreateUserTokenHandler(
    val callback: (Result<UserDto>) -> Unit,
    val callRef: Ref.ObjectRef<Call<UserDto>?>,
    val error: Throwable,
    val repository: DefaultUserRepository,
    val token: String,
    val user: NewVitruveUserDto
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Registered before the request is built so that later lookups of FirebaseToken
                // yield the refreshed value; the provider wraps the captured string in a new
                // FirebaseToken on each call.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))

                // This only creates the Retrofit call; nothing is sent until enqueue below, and if
                // either check fails the call is never sent.
                val createUserCall = repository.userServiceDataSource.createUser(BearerToken(newToken).toString(), user)

                // An offline device fails fast with NetworkUnavailable, without asking the
                // availability repository.
                if (NetworkUtils().isNetworkAvailable()) {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The answer arrives through a callback, so the enqueue or the failure report
                    // may happen after invoke has returned.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (isAvailable) {
                            createUserCall.enqueue(object : Callback<UserDto> {
                                override fun onResponse(
                                    call: Call<UserDto>,
                                    response: Response<UserDto>
                                ) {
                                    // The status comes from the raw OkHttp response, and a body is
                                    // kept only for successful responses. Otherwise it is null, so
                                    // the branch below also catches a 2xx that has no body.
                                    val statusCode = response.raw().code
                                    val responseBody = if (response.isSuccessful) {
                                        response.body()
                                    } else {
                                        null
                                    }
                                    if (UserDto::class == Unit::class && statusCode in 200..299) {
                                        callback(Result.success(Unit as UserDto))
                                        return
                                    }

                                    // Example: a 204 with no body enters here and passes the 401
                                    // and 408 checks. It finds errorBody null, because Retrofit
                                    // fills it only for unsuccessful responses, so no message is
                                    // parsed and it ends as InvalidResponse(204, null, null,
                                    // null).
                                    if (responseBody == null || statusCode !in 200..299) {
                                        // 401 and 408 are decided by the status alone, before the
                                        // error body is read.
                                        if (statusCode == 401) {
                                            callback(Result.failure(AuthenticationError.Unauthorized))
                                            return
                                        } else if (statusCode == 408) {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )
                                                )
                                            )
                                            return
                                        }

                                        // Reading an OkHttp body with string() consumes it, so the
                                        // text is kept once and reused for every error built
                                        // below.
                                        val errorResponseBody =
                                            response.errorBody()?.string()
                                        var jsonResponseBodyError: JsonElement? = null
                                        var message: String? = null
                                        // A body that is missing, not JSON or not an object lands
                                        // in the catch and is recorded, and both values are
                                        // cleared so that no half-parsed value reaches the errors
                                        // below. A missing message field simply leaves message
                                        // null.
                                        try {
                                            jsonResponseBodyError =
                                                JsonParser.parseString(errorResponseBody)
                                            message =
                                                jsonResponseBodyError?.asJsonObject?.get("message")?.asString
                                        } catch (e: Throwable) {
                                            Firebase.crashlytics.recordException(e)
                                            jsonResponseBodyError = null
                                            message = null
                                        }

                                        // Server errors are reported before the message check, so
                                        // a 5xx with an unparsable body still yields ServerError
                                        // with a null message.
                                        if (statusCode in 500..599) {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ServerError(
                                                        errorResponseBody,
                                                        message
                                                    )
                                                )
                                            )
                                            return
                                        }

                                        // A non-5xx code with no usable message has nothing to
                                        // classify, so the raw body and the parsed JSON go back as
                                        // InvalidResponse.
                                        if (message == null) {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorResponseBody,
                                                        jsonResponseBodyError,
                                                        null
                                                    )
                                                )
                                            )
                                            return
                                        }

                                        // The unauthorized test uppercases both sides and matches
                                        // a prefix. The comparisons below use exact equality
                                        // against rawValue as stored, so they match only when
                                        // rawValue equals the uppercased message.
                                        val errorMessage = message.uppercase()
                                        if (errorMessage.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                            callback(Result.failure(AuthenticationError.Unauthorized))
                                            return
                                        }

                                        // Known validation messages map to specific
                                        // CreateUserError subtypes, and null means the message was
                                        // not recognised.
                                        val createUserError: CreateUserError? =
                                            if (errorMessage == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue) {
                                                CreateUserError.MissingMandatoryFields()
                                            } else if (errorMessage == ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue) {
                                                CreateUserError.InvalidSportsFieldFormat()
                                            } else if (errorMessage == ErrorMessage.INVALID_NAME_LENGTH.rawValue) {
                                                CreateUserError.InvalidNameLength()
                                            } else if (errorMessage == ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue) {
                                                CreateUserError.InvalidLastNameLength()
                                            } else if (errorMessage == ErrorMessage.INVALID_HEIGHT.rawValue) {
                                                CreateUserError.InvalidHeightValue()
                                            } else if (errorMessage == ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue) {
                                                CreateUserError.InvalidWeightsFormat()
                                            } else if (errorMessage == ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue) {
                                                CreateUserError.InvalidBirthDate()
                                            } else if (errorMessage == ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue) {
                                                CreateUserError.InvalidRegisteredFieldFormat()
                                            } else {
                                                null
                                            }

                                        if (createUserError != null) {
                                            callback(Result.failure(createUserError))
                                            return
                                        }
                                        // An unrecognised message keeps the status, raw body,
                                        // parsed JSON and the message in its original case for the
                                        // caller.
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode,
                                                    errorResponseBody,
                                                    jsonResponseBodyError,
                                                    message
                                                )
                                            )
                                        )
                                        return
                                    }

                                    // Reached only for a 2xx response with a non-null body.
                                    callback(Result.success(responseBody))
                                }

                                override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                    // Host lookup errors and socket timeouts become distinct
                                    // ConnectionError cases carrying their cause, and any other
                                    // throwable becomes a generic Failure.
                                    val apiFailure = if (t is UnknownHostException) {
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(t)
                                        )
                                    } else if (t is SocketTimeoutException) {
                                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                    } else {
                                        NetworkServiceError.Failure(t)
                                    }

                                    callback(Result.failure(apiFailure))
                                }
                            })
                        } else {
                            // The network is present but the backend was reported unavailable, so
                            // the request is never enqueued.
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        }
                    }
                } else {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }

                // Written on every path that reaches this line, including when a check failed and
                // the call was never sent.
                callRef.element = createUserCall
            } catch (e: Throwable) {
                // Any exception while registering the provider, building the call or reaching the
                // availability repository becomes a generic Failure. It is passed to the callback
                // before being recorded in Crashlytics.
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(
                            e
                        )
                    )
                )
                Firebase.crashlytics.recordException(e)
            }

        }.onFailure {
            // The refresh failure's own throwable is dropped; the caller receives the error this
            // handler was constructed with.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
