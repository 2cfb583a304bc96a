/*
 * Continues a user-creation request after a Firebase token refresh, as a function object that
 * receives the refresh result. On success it registers a provider for the new token in the
 * dependency container and builds the createUser call with a bearer header made from that token.
 * It then checks device connectivity and backend availability before enqueuing the call. Each
 * outcome (HTTP response, transport failure or thrown exception) becomes one Result passed to
 * callback. HTTP error bodies are parsed for a message field that selects a specific error type.
 * If the refresh failed, callback instead receives the error that triggered the refresh, and the
 * built call is written into callRef for whoever shares that reference.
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
 * Handles the result of a Firebase token refresh. On success it stores the new token and retries
 * user creation with it. On failure it reports `error`, the failure that led to the refresh.
 */
internal class CreateUserTokenResultHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto
) : (Result<String>) -> Unit {

    /**
     * Receives the token refresh outcome, where a success value is the new Firebase token string.
     * The token parameter is not read here; only the refreshed token is used.
     */
    override fun invoke(result: Result<String>) {
        // Only a successful refresh retries the request. The failure path is handled separately at
        // the end of this method.
        if (result.isSuccess) {
            val firebaseToken = result.getOrThrow()

            // The singleton is registered before the request is built, so later lookups of
            // FirebaseToken through getInjected resolve to the refreshed value rather than the
            // expired one.
            try {
                // Register the refreshed firebase token
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenProvider(firebaseToken)
                )

                // Building the call does not send it. It is only enqueued after both availability
                // checks pass, so the failure branches below leave it unsent.
                val networkCall = repository.userServiceDataSource.createUser(
                    bearerToken = BearerToken(firebaseToken).toString(),
                    user = user
                )

                // Local connectivity is checked first, because it needs no network round trip.
                // When it fails, the backend probe and the request are both skipped.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // The backend availability check reports through a lambda. Returning from the
                    // labelled lambda on an unavailable result ends the work before enqueue, so
                    // callback is invoked exactly once on that path.
                    getInjected(AvailabilityRepository::class).isAvailable(lambda@{ available ->
                        when {
                            !available -> {
                                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                                return@lambda
                            }
                        }

                        // Retrofit delivers the outcome asynchronously. onResponse covers any HTTP
                        // status, and onFailure covers transport errors where no response arrived.
                        networkCall.enqueue(object : Callback<UserDto> {
                            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
                                // The status code is read from the underlying OkHttp response, and
                                // every branch below is keyed on it.
                                val code = response.raw().code
                                // The body is read only for successful responses. A 2xx response
                                // with an empty body therefore falls through to the error handling
                                // below.
                                val safeBody = if (response.isSuccessful) response.body() else null
                                if ((UserDto::class.java == Unit::class.java) && (code in 200..299)) {
                                    callback(Result.success(Unit as UserDto))
                                } else if ((safeBody != null) && (code in 200..299)) {
                                    callback(Result.success(safeBody))
                                } else {
                                    // Status-specific errors take priority: 401 and 408 are mapped
                                    // without reading the error body at all.
                                    when (code) {
                                        401 ->
                                            callback(Result.failure(AuthenticationError.Unauthorized))
                                        408 ->
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )
                                                )
                                            )
                                        else -> {
                                            // string() consumes the error body, so raw is the only
                                            // copy of the text available for the later branches.
                                            val serverError = response.errorBody()
                                            val raw = serverError?.string()
                                            // Parsing throws for a null raw, malformed JSON, or
                                            // JSON that is not an object. Such a failure is
                                            // recorded to Crashlytics and turns parsed into null,
                                            // which makes both json and remoteMessage null. A
                                            // missing "message" key also yields a null
                                            // remoteMessage.
                                            val parsed = runCatching {
                                                val element: JsonElement? = JsonParser.parseString(raw)
                                                element to element?.asJsonObject?.get("message")?.asString
                                            }.onFailure {
                                                Firebase.crashlytics.recordException(it)
                                            }.getOrNull()

                                            val json = parsed?.first
                                            val remoteMessage = parsed?.second

                                            when {
                                                // Any 5xx code is reported as a server error
                                                // whatever message the body carries. The raw text
                                                // and the parsed message are kept for display or
                                                // logging.
                                                code in 500..599 ->
                                                    callback(
                                                        Result.failure(
                                                            NetworkServiceError.ServerError(
                                                                raw,
                                                                remoteMessage
                                                            )
                                                        )
                                                    )
                                                // Any other status without a readable message
                                                // becomes an InvalidResponse carrying the code, the
                                                // raw text and any parsed JSON. Because of this
                                                // branch, the later branches can treat remoteMessage
                                                // as non-null.
                                                remoteMessage == null -> {
                                                    callback(
                                                        Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                code,
                                                                raw,
                                                                jsonResponse = json,
                                                                null
                                                            )
                                                        )
                                                    )
                                                }
                                                // Both sides are upper-cased and compared as a
                                                // prefix. Letter case and any text after the
                                                // expected wording do not affect the match.
                                                remoteMessage.uppercase()
                                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                                }
                                                else -> {
                                                    // The upper-cased message must equal a rawValue
                                                    // exactly. The first matching entry decides the
                                                    // error type, and an unmatched message yields null.
                                                    val appError = when {
                                                        remoteMessage.uppercase() ==
                                                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                                            CreateUserError.MissingMandatoryFields()
                                                        remoteMessage.uppercase() ==
                                                                ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue ->
                                                            CreateUserError.InvalidSportsFieldFormat()
                                                        remoteMessage.uppercase() ==
                                                                ErrorMessage.INVALID_NAME_LENGTH.rawValue ->
                                                            CreateUserError.InvalidNameLength()
                                                        remoteMessage.uppercase() ==
                                                                ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue ->
                                                            CreateUserError.InvalidLastNameLength()
                                                        remoteMessage.uppercase() ==
                                                                ErrorMessage.INVALID_HEIGHT.rawValue ->
                                                            CreateUserError.InvalidHeightValue()
                                                        remoteMessage.uppercase() ==
                                                                ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue ->
                                                            CreateUserError.InvalidWeightsFormat()
                                                        remoteMessage.uppercase() ==
                                                                ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue ->
                                                            CreateUserError.InvalidBirthDate()
                                                        remoteMessage.uppercase() ==
                                                                ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue ->
                                                            CreateUserError.InvalidRegisteredFieldFormat()
                                                        else -> null
                                                    }

                                                    // Known validation messages surface as typed
                                                    // CreateUserError values. Any other message is
                                                    // passed on inside InvalidResponse with the code,
                                                    // raw body, JSON and message kept.
                                                    if (appError != null) {
                                                        callback(Result.failure(appError))
                                                    } else {
                                                        callback(
                                                            Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    code,
                                                                    raw,
                                                                    jsonResponse = json,
                                                                    remoteMessage
                                                                )
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Transport failures are split by exception type: a DNS failure
                            // becomes CannotResolveHost and a socket timeout becomes Timeout.
                            // Anything else is wrapped in a generic Failure.
                            override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                when (t) {
                                    is UnknownHostException ->
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(t)
                                                )
                                            )
                                        )
                                    is SocketTimeoutException ->
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(t)
                                                )
                                            )
                                        )
                                    else ->
                                        callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    })
                }
                // The call is stored after isAvailable has been invoked, whether or not it was
                // enqueued. An exception thrown earlier in the try block skips this assignment.
                callRef.element = networkCall
            } catch (exception: Throwable) {
                // Catches exceptions thrown synchronously by the steps above, such as registration
                // or call construction. The exception is reported to callback and also recorded to
                // Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        // Runs regardless of the success branch above, but only acts on a failed refresh. callback
        // receives the original error, not the refresh failure.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
