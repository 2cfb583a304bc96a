/*
 * Completes user creation once a token refresh has finished. It is invoked with the refresh result
 * and, on success, registers the new token and builds the create-user request with that token as a
 * bearer header. It sends the request only after the device network check and then the backend
 * availability check both pass. Responses and transport failures become Result values for the
 * supplied callback: the HTTP status and the JSON "message" field of the error body choose among
 * authentication, server, create-user validation and invalid-response errors. The created call is
 * stored in callRef, which the caller shares with this handler. When the refresh itself fails, the
 * callback receives the error given to the constructor.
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
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handler container class for completing user creating after getting user token
 */
class CreateUserTokenHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<retrofit2.Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto,
) : (Result<String>) -> Unit {
    /**
     * Takes the token refresh outcome. The success branch and the failure check below are separate
     * tests on the same result, so only one of them acts.
     */
    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            val newToken = tokenResult.getOrThrow()
            try {
                // Registered before the request is built, so later injected lookups of
                // FirebaseToken see the refreshed value even if the request below fails.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newToken)
                }
                // The call is created before any connectivity check, so it exists and is stored in
                // callRef even when it is never enqueued.
                val call =
                    repository.userServiceDataSource.createUser(BearerToken(newToken).toString(), user)
                // This device-level check fails fast with NetworkUnavailable without contacting
                // the backend.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val availabilityRepository: AvailabilityRepository =
                        getInjected(AvailabilityRepository::class)
                    // The backend check reports through a lambda. On false, return@isAvailable
                    // leaves only the lambda after reporting BackendServerUnreachable, so the
                    // request is never enqueued.
                    availabilityRepository.isAvailable { status ->
                        if (!status) run {
                            return@isAvailable callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        }
                        call.enqueue(object : Callback<UserDto> {
                            override fun onResponse(
                                call: Call<UserDto>,
                                response: Response<UserDto>,
                            ) {
                                // The status code is taken from the raw response, so it is
                                // available for successful and error responses alike.
                                val statusCode = response.raw().code
                                // The body is read only for 2xx responses; for errors it stays
                                // null and the error body is parsed instead.
                                val userDto: UserDto? =
                                    if (response.isSuccessful) response.body() else null
                                if ((UserDto::class == Unit::class) && statusCode in 200..299) {
                                    return callback(Result.success(Unit as UserDto))
                                } else if (userDto == null || statusCode !in 200..299) {
                                    // 401 and 408 are mapped before the error body is read, so
                                    // their bodies are ignored; for example, every 401 yields
                                    // AuthenticationError.Unauthorized.
                                    when (statusCode) {
                                        HttpURLConnection.HTTP_UNAUTHORIZED -> return callback(
                                            Result.failure(
                                                AuthenticationError.Unauthorized
                                            )
                                        )

                                        HttpURLConnection.HTTP_CLIENT_TIMEOUT -> return callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(
                                                        null
                                                    )
                                                )
                                            )
                                        )

                                        else -> {}
                                    }
                                    // The error body is read into a string once here, and that
                                    // single string feeds both the JSON parse and the error values
                                    // below.
                                    val errorBody = response.errorBody()?.string()
                                    var rawErrorMessage: String? = null
                                    // Parsing also captures the top-level "message" field. A body
                                    // that fails to parse, is not a JSON object, or has a
                                    // non-string message is recorded in Crashlytics and leaves
                                    // both jsonElement and rawErrorMessage null.
                                    val jsonElement: JsonElement? = try {
                                        JsonParser.parseString(errorBody)?.also { el ->
                                            rawErrorMessage = el.asJsonObject?.get("message")?.asString
                                        }
                                    } catch (error: Throwable) {
                                        Firebase.crashlytics.recordException(error)
                                        null
                                    }

                                    // Any 5xx becomes ServerError before the message is inspected.
                                    // For example, a 503 whose message starts with the
                                    // unauthorized text is still reported as ServerError, carrying
                                    // both the body and the message.
                                    if (statusCode in 500..599) {
                                        return callback(
                                            Result.failure<UserDto>(
                                                NetworkServiceError.ServerError(
                                                    errorBody,
                                                    rawErrorMessage
                                                )
                                            )
                                        )
                                    } else if (rawErrorMessage == null) {
                                        // Reached for non-5xx errors without a usable message,
                                        // including a 2xx response with an empty body. These
                                        // become InvalidResponse with the status and whatever JSON
                                        // was parsed.
                                        return callback(
                                            Result.failure<UserDto>(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode,
                                                    errorBody,
                                                    jsonElement,
                                                    null
                                                )
                                            )
                                        )
                                    } else if (rawErrorMessage!!.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                    ) {
                                        // The unauthorized check is a case-insensitive prefix
                                        // match, so any message that starts with that text, in any
                                        // casing, becomes AuthenticationError.Unauthorized.
                                        return callback(Result.failure(AuthenticationError.Unauthorized))
                                    } else {
                                        // The other known messages need an exact match between the
                                        // uppercased message and a rawValue. Trailing text, or a
                                        // rawValue containing lowercase letters, therefore yields
                                        // no match.
                                        val apiError = when (rawErrorMessage!!.uppercase()) {
                                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                                CreateUserError.MissingMandatoryFields()
                                            }

                                            ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> {
                                                CreateUserError.InvalidSportsFieldFormat()
                                            }

                                            ErrorMessage.INVALID_NAME_LENGTH.rawValue -> {
                                                CreateUserError.InvalidNameLength()
                                            }

                                            ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> {
                                                CreateUserError.InvalidLastNameLength()
                                            }

                                            ErrorMessage.INVALID_HEIGHT.rawValue -> {
                                                CreateUserError.InvalidHeightValue()
                                            }

                                            ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> {
                                                CreateUserError.InvalidWeightsFormat()
                                            }

                                            ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> {
                                                CreateUserError.InvalidBirthDate()
                                            }

                                            ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue -> {
                                                CreateUserError.InvalidRegisteredFieldFormat()
                                            }

                                            else -> {
                                                null
                                            }
                                        }
                                        // An unrecognised message still produces InvalidResponse,
                                        // which, unlike the branch above, carries the raw message.
                                        if (apiError == null) {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorBody,
                                                        jsonElement,
                                                        rawErrorMessage
                                                    )
                                                )
                                            )
                                        } else {
                                            callback(Result.failure<UserDto>(apiError))
                                        }
                                    }
                                } else {
                                    // Only a 2xx response with a non-null body reaches here, and
                                    // it succeeds with that UserDto.
                                    callback(Result.success(userDto as UserDto))
                                }
                            }

                            // Transport failures are classified by exception type: a DNS
                            // resolution failure maps to CannotResolveHost, a socket timeout to
                            // Timeout with its cause, and anything else to a generic Failure.
                            override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                if (t is UnknownHostException)
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(t)
                                            )
                                        )
                                    )
                                else if (t is SocketTimeoutException)
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(t)
                                            )
                                        )
                                    )
                                else callback(Result.failure(NetworkServiceError.Failure(t)))
                            }
                        })
                    }
                }
                // Assigned once the availability check has been requested, whether or not the call
                // is later enqueued, so a holder of callRef can reach this request.
                callRef.element = call
            } catch (cause: Throwable) {
                // Any exception thrown synchronously while registering the token, building the
                // call or resolving the availability repository is reported as a generic Failure
                // and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(cause)))
                Firebase.crashlytics.recordException(cause)
            }
        }
        // Acts only when the refresh failed. The callback then gets the error passed to the
        // constructor; the refresh exception itself is dropped, and only a fixed message is
        // logged.
        if (tokenResult.exceptionOrNull() != null || tokenResult.isSuccess) {
            if (tokenResult.exceptionOrNull() != null) {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(error))
            }
        }
    }

}
