/*
 * Finishes a token refresh. On success it stores the new token as an injected singleton and builds
 * a fresh fetchMe call with it. It then checks local network and backend availability before
 * enqueuing that call, and it sorts the response using the same status and message rules as
 * RefreshedUserCallback. The shared Ref is set to the new call so that its holder refers to the
 * retried request. If the refresh fails, the error given at construction is reported instead of
 * the refresh's own exception.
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
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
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
 * Handles the result of a token refresh.
 *
 * On success it registers the refreshed token and retries the user retrieval API call.
 *
 * @property callback The callback to be invoked with the final result of the user retrieval.
 * @property call The current API call being executed; it will be updated with a new call if the token refresh is successful.
 * @property error The original error to return if token refresh fails.
 * @property repository The user repository used to perform the API call.
 * @property token The Bearer token the first call authenticated the user with.
 * @property deviceId The unique device identifier associated with the user's session.
 */
class TokenRefreshHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val deviceId: String
): (Result<String>) -> Unit {
    /**
     * As a (Result<String>) -> Unit, an instance can be used wherever a completion function taking
     * the refreshed token result is accepted.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was just checked; the value is the
            // refreshed token string.
            val firebaseToken = result.getOrThrow()
            try {
                // The token is registered before the call is built, so later code that resolves
                // FirebaseToken through injection gets the refreshed value.
                registerSingleton<FirebaseToken> { FirebaseToken(firebaseToken) }
                // The retried request authenticates with the refreshed token wrapped as a bearer
                // string; the device id and the fixed "Android" platform string are passed through
                // as they are.
                val newCall = repository.userServiceDataSource.fetchMe(
                    BearerToken(firebaseToken).toString(),
                    deviceId, "Android"
                )
                val networkUtils = NetworkUtils()
                // This check runs before any backend contact, so an offline device fails at once
                // with NetworkUnavailable and the new call is never enqueued.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // Availability is reported asynchronously. The call is enqueued only inside
                    // this callback when the backend is reachable; otherwise
                    // BackendServerUnreachable is reported.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        } else {
                            newCall.enqueue(object: Callback<UserDto> {
                                override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
                                    val code = response.raw().code
                                    // The body is taken only for successful responses, so any
                                    // non-2xx status falls through to the error handling below.
                                    val userDto =
                                        if (response.isSuccessful) {
                                            response.body()
                                        } else {
                                            null
                                        }
                                    if (UserDto::class.java == Unit::class.java && code in 200..299) {
                                        @Suppress("UNCHECKED_CAST")
                                        return callback(Result.success(Unit as UserDto))
                                    } else if (userDto != null && code in 200..299) {
                                        callback(Result.success(userDto))
                                        return
                                    }
                                    // A 401 after a fresh token is reported directly as
                                    // Unauthorized; this handler does not start another refresh.
                                    if (code == 401) {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                        return
                                    }
                                    if (code == 408) {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                        return
                                    }
                                    // string() consumes the body stream, so it is read once and
                                    // reused for the parse and for every error payload below.
                                    val errorBodyString = response.errorBody()?.string()
                                    var errorJson: JsonElement?
                                    var messageString: String?
                                    try {
                                        // Non-JSON text, or JSON that is not an object, throws
                                        // here. The exception is recorded and both values are set
                                        // to null, so classification goes on from the status code
                                        // alone.
                                        errorJson = JsonParser.parseString(errorBodyString)
                                        messageString =
                                            errorJson?.asJsonObject?.get("message")?.asString
                                    } catch (exception: Throwable) {
                                        Firebase.crashlytics.recordException(exception)
                                        errorJson = null
                                        messageString = null
                                    }
                                    // Any 5xx is reported as ServerError before message matching,
                                    // carrying both the raw body and any parsed message.
                                    if (code in 500..599) {
                                        callback(Result.failure(NetworkServiceError.ServerError(errorBodyString, messageString)))
                                        return
                                    }
                                    // With no message there is nothing to match, so the status,
                                    // raw body and parsed JSON are kept in InvalidResponse for
                                    // diagnosis.
                                    if (messageString == null) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode = code,
                                                    body = errorBodyString,
                                                    json = errorJson,
                                                    message = null
                                                )
                                            )
                                        )
                                        return
                                    }
                                    // The branches are swapped compared with
                                    // RefreshedUserCallback, but the outcome is the same. A
                                    // message that starts with the UNAUTHORIZED text, ignoring
                                    // case, gives Unauthorized. Exact matches of the upper-cased
                                    // message give UserNotRegistered or EmailNotVerified, and
                                    // anything else becomes InvalidResponse carrying the message.
                                    val error: Throwable = if (!messageString.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                        when (messageString.uppercase()) {
                                            ErrorMessage.ERROR_USER_NOT_FOUND.rawValue -> AuthenticationError.UserNotRegistered
                                            ErrorMessage.USER_NOT_REGISTERED.rawValue -> AuthenticationError.UserNotRegistered
                                            ErrorMessage.EMAIL_NOT_VERIFIED.rawValue -> AuthenticationError.EmailNotVerified
                                            else -> null
                                        } ?: NetworkServiceError.InvalidResponse(
                                            statusCode = code,
                                            body = errorBodyString,
                                            json = errorJson,
                                            message = messageString
                                        )
                                    } else {
                                        AuthenticationError.Unauthorized
                                    }
                                    callback(Result.failure(error))
                                }

                                // Transport failures of the retried call are mapped as in
                                // RefreshedUserCallback: unknown host and socket timeout become
                                // ConnectionError variants, and all others become Failure.
                                override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException ->
                                            return callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.CannotResolveHost(t)
                                                    )
                                                )
                                            )
                                        is SocketTimeoutException ->
                                            return callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(t)
                                                    )
                                                )
                                            )
                                        else ->
                                            return callback(
                                                Result.failure(
                                                    NetworkServiceError.Failure(
                                                        t
                                                    )
                                                )
                                            )
                                    }
                                }
                            })
                        }
                    }
                }
                // This assignment runs synchronously, while the availability check and the request
                // may still be pending, so the Ref points at the new call on every path that gets
                // this far.
                call.element = newCall
            } catch (error: Throwable) {
                // This catches exceptions thrown while registering the token, building the call or
                // starting the checks; errors raised later inside the asynchronous callbacks do
                // not reach it. The failure is sent to the caller and then recorded to
                // Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
                return
            }
        }
        // On a failed refresh, the refresh's own exception is dropped and the original error
        // passed at construction is returned, so the caller sees the failure that triggered the
        // refresh.
        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            return callback(Result.failure(error))
        }
    }
}
