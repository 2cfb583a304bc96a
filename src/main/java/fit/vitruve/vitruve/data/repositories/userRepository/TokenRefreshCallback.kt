/*
 * Handles the result of a token refresh by retrying user creation with the new token and passing
 * the final Result to callback. On success it registers the token and builds a createUser call
 * that uses the token as a bearer header. It then checks device connectivity and backend
 * availability before enqueueing that call. Retrofit's response is mapped to typed errors in three
 * steps: status codes first, then the JSON "message" field of the error body, then known
 * create-user messages. A failed refresh reports the error given at construction instead. The
 * built call is stored in callRef once the checks have been started.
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
import java.util.Locale

/**
 * Runs when a token refresh completes. callback gets the final create-user result, callRef
 * receives the built call, and error is what callback gets if the refresh itself failed.
 */
class TokenRefreshCallback(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Registered before anything else, so the refreshed token is in place even when a
                // later check fails or throws.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                // The request is built with the refreshed token. It is only
                // enqueued once both the network check and the backend check pass.
                val call: Call<UserDto> = repository.userServiceDataSource.createUser(
                    BearerToken(newToken).toString(),
                    user
                )
                // When the device reports no network, the call is never enqueued, yet it is still
                // stored in callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback.invoke(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val service: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    // isAvailable reports through a callback, so the enqueue and all response
                    // handling run inside it.
                    service.isAvailable { isAvailable: Boolean ->
                        if (!isAvailable) {
                            callback.invoke(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        } else {
                            call.enqueue(object : Callback<UserDto?> {
                                override fun onResponse(
                                    call: Call<UserDto?>,
                                    response: Response<UserDto?>
                                ) {
                                    val code: Int = response.raw().code
                                    // body stays null for any unsuccessful response, so every
                                    // non-2xx status other than 401 and 408 ends up in the error
                                    // branch below.
                                    val body = if (response.isSuccessful) response.body() else null
                                    // 401 and 408 are checked first and never read the error body.
                                    // The 408 timeout carries null because no exception exists
                                    // here.
                                    if (code == 401) {
                                        callback.invoke(Result.failure(AuthenticationError.Unauthorized))
                                    } else if (code == 408) {
                                        callback.invoke(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(
                                                        null
                                                    )
                                                )
                                            )
                                        )
                                    } else if (body == null || code !in 200..299) {
                                        // errorBody is null for a successful response, so errMsg
                                        // can be null here, for example for a 2xx with an empty
                                        // body.
                                        val errMsg: String? = response.errorBody()?.string()
                                        var errJson: JsonElement? = null
                                        var errMessage: String? = null
                                        // Worked case: a 204 with no body gives a null errMsg, so
                                        // parsing throws and both values are reset to null. Since
                                        // 204 is not 5xx and has no message, the result is
                                        // InvalidResponse(204, null, null, null).
                                        try {
                                            errJson = JsonParser.parseString(errMsg)
                                            errMessage =
                                                errJson.asJsonObject.get("message")?.asString
                                        } catch (e: Throwable) {
                                            // Any parse failure is recorded and treated as having
                                            // no message. This includes a body that is not a JSON
                                            // object and a message that cannot be read as a
                                            // string.
                                            Firebase.crashlytics.recordException(e)
                                            errJson = null
                                            errMessage = null
                                        }
                                        // Server errors keep the raw body and any parsed message
                                        // and are not matched against known messages.
                                        if (code in 500..599) {
                                            callback.invoke(
                                                Result.failure(
                                                    NetworkServiceError.ServerError(
                                                        errMsg, errMessage
                                                    )
                                                )
                                            )
                                        } else if (errMessage == null) {
                                            // A non-5xx status other than 401 or 408 without a
                                            // readable message ends here, keeping the status, raw
                                            // body and parsed JSON.
                                            callback.invoke(
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        code, errMsg, errJson, null
                                                    )
                                                )
                                            )
                                        } else if (errMessage.uppercase(Locale.ROOT)
                                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                                    Locale.ROOT))
                                        ) {
                                            // The message counts as unauthorized when, ignoring
                                            // case, it begins with the UNAUTHORIZED raw value, so
                                            // extra text after that prefix still matches.
                                            callback.invoke(Result.failure(AuthenticationError.Unauthorized))
                                        } else {
                                            // The upper-cased message is compared for exact
                                            // equality with each raw value. A message that matches
                                            // none, such as an unknown message on a 400, falls
                                            // back to InvalidResponse that also carries
                                            // errMessage.
                                            var authError: CreateUserError? = null
                                            if (errMessage.uppercase(Locale.ROOT) == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue) {
                                                authError = CreateUserError.MissingMandatoryFields()
                                            } else if (errMessage.uppercase(Locale.ROOT) == ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue) {
                                                authError = CreateUserError.InvalidSportsFieldFormat()
                                            } else if (errMessage.uppercase(Locale.ROOT) == ErrorMessage.INVALID_NAME_LENGTH.rawValue) {
                                                authError = CreateUserError.InvalidNameLength()
                                            } else if (errMessage.uppercase(Locale.ROOT) == ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue) {
                                                authError = CreateUserError.InvalidLastNameLength()
                                            } else if (errMessage.uppercase(Locale.ROOT) == ErrorMessage.INVALID_HEIGHT.rawValue) {
                                                authError = CreateUserError.InvalidHeightValue()
                                            } else if (errMessage.uppercase(Locale.ROOT) == ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue) {
                                                authError = CreateUserError.InvalidWeightsFormat()
                                            } else if (errMessage.uppercase(Locale.ROOT) == ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue) {
                                                authError = CreateUserError.InvalidBirthDate()
                                            } else if (errMessage.uppercase(Locale.ROOT) == ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue) {
                                                authError = CreateUserError.InvalidRegisteredFieldFormat()
                                            }
                                            if (null != authError) {
                                                callback.invoke(Result.failure(authError))
                                            } else {
                                                callback.invoke(
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            code, errMsg, errJson, errMessage
                                                        )
                                                    )
                                                )
                                            }
                                        }
                                    } else {
                                        // Reached only for a 2xx status with a non-null body.
                                        callback.invoke(Result.success(body))
                                    }
                                }

                                // Transport failures: an unresolved host and a socket timeout get
                                // their own ConnectionFailure cases wrapping the exception, and
                                // anything else becomes a generic Failure.
                                override fun onFailure(call: Call<UserDto?>, t: Throwable) {
                                    if (t is UnknownHostException) {
                                        callback.invoke(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(
                                                        t
                                                    )
                                                )
                                            )
                                        )
                                    } else if (t is SocketTimeoutException) {
                                        callback.invoke(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(
                                                        t
                                                    )
                                                )
                                            )
                                        )
                                    } else {
                                        callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        }
                    }
                }
                // Assigned right after the checks start. If isAvailable answers asynchronously,
                // the call may be stored before it is enqueued, and it is stored even when the
                // network check failed.
                callRef.element = call
            } catch (e: Throwable) {
                // Only exceptions thrown while this block runs are caught, such as from building
                // the call or from injection. Code in the isAvailable or enqueue callbacks that
                // runs later is outside this block.
                callback.invoke(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            // The refresh failure is only logged and is not passed on; callback gets the error
            // given at construction.
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
