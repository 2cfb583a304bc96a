/*
 * Handles the result of a token refresh by registering the new token, fetching the current user
 * and reporting a Result<UserDto> to one callback, with the response mapping written inline. A
 * refreshed token is wrapped in a FirebaseTokenSupplier singleton and used for the bearer header
 * of a fetchMe call. The call is enqueued only after the device network check and the
 * AvailabilityRepository check both pass; otherwise a ConnectionError is reported. The Retrofit
 * callback maps 2xx bodies to success and other codes or error bodies to AuthenticationError or
 * NetworkServiceError values. The call is stored in callRef afterwards, and a failed refresh
 * reports the constructor's error.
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
 * Used as a function value taking the refresh result; callback, callRef and error come from the
 * caller, and token is not read because the lambda parameter shadows it.
 */
class CurrentUserTokenRetryHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val deviceId: String
) : (Result<String>) -> Unit {

    /**
     * onSuccess and onFailure are chained on the same Result, so exactly one of them runs for a
     * given refresh outcome.
     */
    override fun invoke(result: Result<String>) {
        result.onSuccess { token ->
            try {
                // The lambda's `token` is the refreshed token. It shadows the property inside this
                // block.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(token))
                // The bearer header uses the token just refreshed.
                val call = repository.userServiceDataSource.fetchMe(
                    BearerToken(token).toString(),
                    deviceId = this.deviceId,
                    "Android"
                )

                // The call object exists before this check, so with no network it is created but
                // never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    // The repository is looked up from the injection container on each invocation
                    // rather than held as a field.
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    availabilityRepository.isAvailable { isServerAvailable ->
                        if (!isServerAvailable) {
                            val error =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            return@isAvailable callback(Result.failure(error))
                        }

                        // Enqueueing happens inside the availability callback, so the request
                        // starts only once the server is known to be reachable.
                        call.enqueue(object : Callback<UserDto> {
                            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
                                // The code is read from the raw OkHttp response so that it is
                                // available for both success and error responses.
                                val code = response.raw().code
                                // body() is consulted only when Retrofit reports success; error
                                // responses leave okResponse null.
                                val okResponse = if (response.isSuccessful) response.body() else null
                                // Declared without a value and assigned exactly once in each
                                // branch of the when below, then passed to the callback once at
                                // the end.
                                val callbackResult: Result<UserDto>

                                when {
                                    UserDto::class == Unit::class && code in 200..299 -> {
                                        @Suppress("UNCHECKED_CAST")
                                        callbackResult = Result.success(Unit as UserDto)
                                    }
                                    // A 2xx with a null body does not count as success and
                                    // continues into the code-based mapping.
                                    okResponse != null && code in 200..299 -> {
                                        callbackResult = Result.success(okResponse)
                                    }
                                    else -> {
                                        // 401 and 408 map directly without reading the body; every
                                        // other code goes through the error body parser.
                                        when (code) {
                                            401 -> {
                                                // Any 401 becomes Unauthorized, whatever the body
                                                // contains.
                                                callbackResult =  Result.failure(AuthenticationError.Unauthorized)
                                            }
                                            408 -> {
                                                // The timeout carries no cause because no exception
                                                // was thrown; the server answered with 408.
                                                val connError = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                                callbackResult = Result.failure(connError)
                                            }
                                            else -> {
                                                // Builds a typed error from the response's error
                                                // body, using the enclosing code for the 5xx check
                                                // and for InvalidResponse.
                                                fun errorBodyToError(response: Response<*>): Throwable {
                                                    // The error body stream can be consumed only once,
                                                    // so its text is kept and reused in every error
                                                    // built below.
                                                    val errorJson = response.errorBody()?.string()

                                                    var errorElement: JsonElement? = null
                                                    val errorMessage = try {
                                                        // Parsing throws when the text is null or not JSON,
                                                        // and asJsonObject throws for a non-object; both are
                                                        // recorded and produce a null message and element.
                                                        errorElement = JsonParser.parseString(errorJson)
                                                        errorElement
                                                            ?.asJsonObject
                                                            ?.get("message")?.asString
                                                    } catch (e: Throwable) {
                                                        Firebase.crashlytics.recordException(e)
                                                        errorElement = null
                                                        null
                                                    }
                                                    // Any 5xx becomes ServerError regardless of the
                                                    // message, for example 500 with {"message":"boom"}
                                                    // gives ServerError(json, "boom").
                                                    val backendErrorType = if (code in 500..599) {
                                                        NetworkServiceError.ServerError(
                                                            errorJson,
                                                            errorMessage
                                                        )
                                                    } else {
                                                        // Without a message the response is treated as
                                                        // unrecognised, e.g. 204 with no body ends as
                                                        // InvalidResponse(204, null, null, null).
                                                        if (errorMessage == null) {
                                                            NetworkServiceError.InvalidResponse(
                                                                code,
                                                                errorJson,
                                                                errorElement,
                                                                errorMessage
                                                            )
                                                        } else {
                                                            // Checked in order; the first match wins, so a
                                                            // message starting with the unauthorized value is
                                                            // never tested against the later values.
                                                            when {
                                                                errorMessage.uppercase()
                                                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                                    AuthenticationError.Unauthorized
                                                                }
                                                                // The message is upper-cased but the raw value is
                                                                // compared as it stands, unlike the prefix check
                                                                // above.
                                                                errorMessage.uppercase() == ErrorMessage.ERROR_USER_NOT_FOUND.rawValue -> {
                                                                    AuthenticationError.UserNotRegistered
                                                                }
                                                                errorMessage.uppercase() == ErrorMessage.USER_NOT_REGISTERED.rawValue -> {
                                                                    AuthenticationError.UserNotRegistered
                                                                }
                                                                errorMessage.uppercase() == ErrorMessage.EMAIL_NOT_VERIFIED.rawValue -> {
                                                                    AuthenticationError.EmailNotVerified
                                                                }
                                                                else -> {
                                                                    NetworkServiceError.InvalidResponse(
                                                                        code,
                                                                        errorJson,
                                                                        errorElement,
                                                                        errorMessage
                                                                    )
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // The local function returns whichever error was
                                                    // selected; the caller wraps it in a failure Result.
                                                    return backendErrorType
                                                }

                                                callbackResult = Result.failure(errorBodyToError(response))
                                            }
                                        }
                                    }
                                }

                                // Reached on every response path, so the callback gets exactly one
                                // result per response.
                                callback(callbackResult)
                            }

                            // Called for transport failures where no HTTP response arrived; the
                            // exception type chooses the ConnectionFailure.
                            override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                when (t) {
                                    is UnknownHostException -> {
                                        val error = NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                        callback(Result.failure(error))
                                    }
                                    is SocketTimeoutException -> {
                                        val error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                        callback(Result.failure(error))
                                    }
                                    else -> {
                                        val error = NetworkServiceError.Failure(t)
                                        callback(Result.failure(error))
                                    }
                                }
                            }
                        })
                    }
                }
                // Stored after the availability check was started, including on the no-network
                // path, so callRef always receives the call once it is built.
                callRef.element = call
            } catch (error: Throwable) {
                // Exceptions from registering the token, building the call or the checks are
                // reported as Failure and also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure itself is dropped; the callback receives the error supplied at
            // construction.
            callback(Result.failure(error))
        }
    }
}
