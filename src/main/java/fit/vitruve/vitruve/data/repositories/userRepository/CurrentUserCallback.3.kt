/*
 * Handles the reply to a current-user request as a Retrofit callback, turning each HTTP outcome
 * into a Result<UserDto> or a typed authentication or network error before handing it to the
 * caller's callback. onResponse classifies the status code and, for error replies, parses the JSON
 * error body for a message field; onFailure classifies transport exceptions. Unauthorized
 * outcomes, and InvalidResponse outcomes with 401 or 5xx codes, force a token refresh through the
 * injected FirebaseAuthenticationDataSource and reissue the request via DefaultUserRepository.
 * Each reissued call is stored in the shared callRef, so holders of that reference see the call
 * that is currently in flight.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callRef is a mutable holder shared with the creator of this callback, and a successful token
 * refresh replaces its element with the reissued call. callback is the single sink for every
 * outcome, including the outcomes of retries.
 */
internal class CurrentUserCallback(
    private val callback: (Result<UserDto>)->Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>>,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val deviceId: String
): retrofit2.Callback<UserDto> {

    override fun onResponse(
        call: Call<UserDto>,
        response: retrofit2.Response<UserDto>
    ) {
        // Every branch below is chosen from this raw status code, not from isSuccessful alone.
        val code = response.raw().code

        // The success body is read only for successful responses; error details come from
        // errorBody() further down.
        val body = if(response.isSuccessful) {
            response.body()
        } else {
            null
        }
        val outcome = when {
            // A Unit response type counts as success on any 2xx, even without a body
            UserDto::class == Unit::class && code in 200..299 -> {
                Result.success(Unit as UserDto)
            }
            // A 2xx reply with a null body skips this branch and falls through to error-body
            // handling, where it ends as an InvalidResponse unless its message matches a case
            // below.
            body != null && code in 200..299 -> {
                Result.success(body)
            }
            // 401 and 408 are decided from the status alone, so their error body is never read or
            // parsed.
            code == 401 -> Result.failure<UserDto>(AuthenticationError.Unauthorized)
            code == 408 -> Result.failure<UserDto>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> {
                // string() consumes the error body, so it is read once here and the same text is
                // reused for every error value built below.
                val errorBody = response.errorBody()?.string()

                var errorJson: JsonElement? = null
                var message: String? = null
                // Any failure while parsing or extracting the message, for example a JSON array
                // where asJsonObject throws or a non-string message field, is reported to
                // Crashlytics and leaves both errorJson and message null.
                try {
                    errorJson = JsonParser.parseString(errorBody)

                    val jsonMap = errorJson?.asJsonObject
                    val messageElement = jsonMap?.get("message")
                    message = messageElement?.asString
                } catch (e: Throwable) {
                    errorJson = null
                    message = null
                    Firebase.crashlytics.recordException(e)
                }

                when {
                    // Server errors take priority over any message in the body: a 503 with a JSON
                    // message still becomes ServerError, carrying both the raw body and the
                    // extracted message.
                    code in 500..599 -> {
                        Result.failure<UserDto>(NetworkServiceError.ServerError(errorBody, message))
                    }
                    message != null -> {
                        when {
                            // This is a prefix match that ignores case on both sides, so a message
                            // that begins with the unauthorized text and continues with more
                            // detail still yields Unauthorized.
                            message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure<UserDto>(AuthenticationError.Unauthorized)
                            else -> {
                                // This is an exact match of the uppercased message against the raw
                                // values as stored, so a case matches only if its raw value is
                                // itself uppercase. Two different messages map to
                                // UserNotRegistered.
                                val error = when (message.uppercase()) {
                                    ErrorMessage.ERROR_USER_NOT_FOUND.rawValue -> AuthenticationError.UserNotRegistered
                                    ErrorMessage.USER_NOT_REGISTERED.rawValue -> AuthenticationError.UserNotRegistered
                                    ErrorMessage.EMAIL_NOT_VERIFIED.rawValue -> AuthenticationError.EmailNotVerified
                                    else -> null
                                }
                                // Unrecognised messages become InvalidResponse with the status
                                // code, raw body, parsed JSON and message.
                                error?.let {
                                    Result.failure<UserDto>(it)
                                } ?: Result.failure<UserDto>(NetworkServiceError.InvalidResponse(code, errorBody, errorJson, message))
                            }
                        }
                    }
                    else -> Result.failure<UserDto>(NetworkServiceError.InvalidResponse(code, errorBody, errorJson, null))
                }
            }
        }

        // Exactly one of onSuccess or onFailure runs for outcome, and successes go straight to
        // callback without any retry.
        outcome.onSuccess { callback(Result.success(it)) }
        // Unauthorized and 401/5xx responses refresh the token and retry
        outcome.onFailure { exception ->
            when(exception) {
                // When the refresh succeeds, the request is reissued with the refreshed token.
                // callRef is pointed at the new call. The trailing lambdas chain one more refresh
                // through doRefreshToken and a final attempt with the token it yields. The
                // innermost lambda stops with Unauthorized instead of retrying again.
                AuthenticationError.Unauthorized -> getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                    // A failed refresh ends the request with the refresh error, and no further
                    // attempt is made.
                    it.fold(
                        onSuccess = {
                            callRef.element = repository.doGetCurrentUser(it, deviceId, callback)
                            {
                                repository.doRefreshToken(callback)
                                {
                                    repository.doGetCurrentUser(it, deviceId, callback)
                                    {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                    }
                                }
                            }
                        },
                        onFailure = {
                            callback(Result.failure(it))
                        }
                    )
                }
                is NetworkServiceError.InvalidResponse -> when(exception.httpCode) {
                    // This is the same refresh-and-retry chain as the Unauthorized branch, applied
                    // when an InvalidResponse carries 401 or a 5xx code. Other codes are passed to
                    // callback unchanged.
                    401, in 500..599 -> getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                        it.fold(
                            onSuccess = {
                                callRef.element = repository.doGetCurrentUser(it, deviceId, callback)
                                {
                                    repository.doRefreshToken(callback)
                                    {
                                        repository.doGetCurrentUser(it, deviceId, callback)
                                        {
                                            callback(Result.failure(AuthenticationError.Unauthorized))
                                        }
                                    }
                                }
                            },
                            onFailure = {
                                callback(Result.failure(it))
                            }
                        )
                    }
                    else -> callback(Result.failure(exception))
                }
                else -> callback(Result.failure(exception))
            }
        }
    }

    /**
     * Transport failures, such as an unreachable host or a timeout, arrive here instead of in
     * onResponse. Each one is wrapped as a failure Result, so the onSuccess branch below has
     * nothing to deliver.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        // UnknownHostException becomes CannotResolveHost and SocketTimeoutException becomes
        // Timeout, both keeping the cause. Anything else is wrapped in Failure, which reaches
        // callback through the final else branch.
        when(t) {
            is UnknownHostException -> Result.failure<UserDto>(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            is SocketTimeoutException -> Result.failure<UserDto>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            else -> Result.failure<UserDto>(NetworkServiceError.Failure(t))
        }.onSuccess { callback(Result.success(it)) }
            .onFailure { exception ->
                when(exception) {
                    // This mirrors the refresh-and-retry handling in onResponse, and a failed
                    // refresh hands its error to callback.
                    AuthenticationError.Unauthorized -> getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                        it.fold(
                            onSuccess = {
                                callRef.element = repository.doGetCurrentUser(it, deviceId, callback)
                                {
                                    repository.doRefreshToken(callback)
                                    {
                                        repository.doGetCurrentUser(it, deviceId, callback)
                                        {
                                            callback(Result.failure(AuthenticationError.Unauthorized))
                                        }
                                    }
                                }
                            },
                            onFailure = {
                                callback(Result.failure(it))
                            }
                        )
                    }
                    is NetworkServiceError.InvalidResponse -> when(exception.httpCode) {
                        // As in onResponse, only 401 and 5xx codes trigger the refresh, and other
                        // InvalidResponse codes go to callback as they are.
                        401, in 500..599 -> getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                            it.fold(
                                onSuccess = {
                                    callRef.element = repository.doGetCurrentUser(it, deviceId, callback)
                                    {
                                        repository.doRefreshToken(callback)
                                        {
                                            repository.doGetCurrentUser(it, deviceId, callback)
                                            {
                                                callback(Result.failure(AuthenticationError.Unauthorized))
                                            }
                                        }
                                    }
                                },
                                onFailure = {
                                    callback(Result.failure(it))
                                }
                            )
                        }
                        else -> callback(Result.failure(exception))
                    }
                    else -> callback(Result.failure(exception))
                }
            }
    }
}
