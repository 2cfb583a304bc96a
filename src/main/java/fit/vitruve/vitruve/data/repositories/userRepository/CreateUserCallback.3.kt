/*
 * Turns the outcome of the Retrofit create-user call into a Result<UserDto> that is delivered to
 * the callback lambda. onResponse sorts by status code: a 2xx with a body succeeds, 401 and 408
 * become fixed errors, and 5xx becomes a server error. Any other code is read for a JSON message
 * field, which is mapped to an authentication, create-user or invalid-response error; onFailure
 * maps transport exceptions to connection errors or a generic failure. Every failure then passes
 * the same check. Unauthorized, or InvalidResponse with code 401 or 5xx, is handed with callRef,
 * repository, token and user to a numbered CreateUserRetry object given to refreshToken(true, …)
 * on the injected FirebaseAuthenticationDataSource, and anything else goes straight to the
 * callback.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateUserError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.NewVitruveUserDto
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A custom implementation of the `Callback` interface for handling the response
 * of the "Create user" network request. This implementation is specific to
 * `Call<UserDto>` and handles both successful and error scenarios.
 * Unauthorized errors and invalid responses with a 401 or 5xx code refresh the
 * token and hand the error to a retry; all other errors go to the callback.
 *
 * @param callback A lambda function that accepts a `Result<UserDto>` object to propagate
 * the outcome of the API request.
 * @param callRef A reference to the current network call, passed on to the retry
 * after a token refresh.
 */

internal class CreateUserCallback(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<*>,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto
): Callback<UserDto> {

    /**
     * Handles a successful or unsuccessful HTTP response. The method determines
     * the appropriate action to take based on the response code and body.
     */
    override fun onResponse(
        call: Call<UserDto>,
        response: Response<UserDto>
    ) {
        // The body is read only for successful responses; for an error status it stays null, and
        // the error text is read later from errorBody() instead.
        val statusCode = response.code()
        val body = if (response.isSuccessful) response.body() else null
        when {
            UserDto::class == Unit::class && statusCode in 200..299 -> {
                Result.success(Unit as UserDto).onSuccess {
                    callback(Result.success(it))
                }.onFailure {
                    when {
                        it is AuthenticationError.Unauthorized ||
                            it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                            // The data source is looked up from the injector only on the refresh
                            // path, at the moment it is needed, and the same lookup is repeated in
                            // every branch below.
                            val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            // The retry object receives the error it along with everything needed
                            // to rebuild the request; on this path this class does not call the
                            // callback itself.
                            dataSource.refreshToken(true, CreateUserRetry1(
                                callback,
                                callRef,
                                it,
                                repository,
                                token,
                                user
                            ))
                        }
                        else -> callback(Result.failure(it))
                    }
                }
                return
            }
            (body != null) && (statusCode in 200..299) -> {
                // A 2xx status with a non-null body, for example 201 with a parsed UserDto, is
                // passed to the callback as success.
                Result.success(body).onSuccess {
                    callback(Result.success(it))
                }.onFailure {
                    when {
                        it is AuthenticationError.Unauthorized ||
                            it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                            val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            dataSource.refreshToken(true, CreateUserRetry2(
                                callback,
                                callRef,
                                it,
                                repository,
                                token,
                                user
                            ))
                        }
                        else -> callback(Result.failure(it))
                    }
                }
                return
            }
            // A 401 is mapped straight to Unauthorized without reading the error body, so it
            // always takes the refresh path with CreateUserRetry4 rather than reaching the
            // callback directly.
            statusCode == 401 -> {
                Result.failure<UserDto>(AuthenticationError.Unauthorized).onSuccess {
                    callback(Result.success(it))
                }.onFailure {
                    when {
                        it is AuthenticationError.Unauthorized ||
                            it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                            val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            dataSource.refreshToken(true, CreateUserRetry4(
                                callback,
                                callRef,
                                it,
                                repository,
                                token,
                                user
                            ))
                        }
                        else -> callback(Result.failure(it))
                    }
                }
                return
            }
            // A 408 is reported as a timeout; Timeout gets null because no exception exists here,
            // unlike the SocketTimeoutException case in onFailure.
            statusCode == 408 -> {
                val error =  NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(null)
                )
                Result.failure<UserDto>(error).onSuccess {
                    callback(Result.success(it))
                }.onFailure {
                    when {
                        it is AuthenticationError.Unauthorized ||
                            it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                            val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            dataSource.refreshToken(true, CreateUserRetry3(
                                callback,
                                callRef,
                                it,
                                repository,
                                token,
                                user
                            ))
                        }
                        else -> callback(Result.failure(it))
                    }
                }
                return
            }
            else -> {
                // Reached for every remaining code, including a 2xx with a null body such as 204,
                // 4xx other than 401 and 408, 5xx, and 1xx or 3xx codes. string() consumes the
                // error body, so it is read once into responseBody and reused both for parsing and
                // for the error values.
                val responseBody = response.errorBody()?.string()
                // Declared outside runCatching so the parsed element outlives the block and can be
                // attached to InvalidResponse below.
                var jsonObjectWrapper: JsonElement? = null
                // Yields the top-level message string, or null when the key is absent. For
                // example, {"message":"Bad"} gives "Bad", while {"error":1} gives null without an
                // exception.
                val stringifiedRawMessage = runCatching {
                    jsonObjectWrapper = JsonParser.parseString(responseBody)
                    jsonObjectWrapper?.asJsonObject
                        ?.get("message")
                        ?.asString
                }.getOrElse {
                    // Any parsing exception is recorded to Crashlytics, and the message is then
                    // treated as absent. Resetting jsonObjectWrapper drops an element that parsed
                    // but could not be read as an object, such as a JSON array body, so
                    // InvalidResponse then carries no JSON.
                    Firebase.crashlytics.recordException(it)
                    jsonObjectWrapper = null
                    null
                }
                // Any 5xx becomes ServerError with the raw body and message before the message is
                // interpreted. A 500 whose message starts with the unauthorized text therefore
                // still counts as a server error.
                val validAPIErrorReceived = statusCode in 500..599
                if (validAPIErrorReceived) {
                    Result.failure<UserDto>(NetworkServiceError.ServerError(responseBody, stringifiedRawMessage)).onSuccess {
                        callback(Result.success(it))
                    }.onFailure {
                        when {
                            it is AuthenticationError.Unauthorized ||
                                it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                                val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                                dataSource.refreshToken(true, CreateUserRetry5(
                                    callback,
                                    callRef,
                                    it,
                                    repository,
                                    token,
                                    user
                                ))
                            }
                            else -> callback(Result.failure(it))
                        }
                    }
                    return
                }
                // From here on the code is not 401, 408 or 5xx. Without a message, for example a
                // 400 with a plain-text body or a 204 with no body, the result is InvalidResponse
                // carrying the code, the raw body, the parsed JSON if it was kept, and no message.
                if(stringifiedRawMessage == null) {
                    Result.failure<UserDto>(NetworkServiceError.InvalidResponse(statusCode, responseBody, jsonObjectWrapper, null)).onSuccess {
                        callback(Result.success(it))
                    }.onFailure {
                        when {
                            it is AuthenticationError.Unauthorized ||
                                it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                                val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                                dataSource.refreshToken(true, CreateUserRetry6(
                                    callback,
                                    callRef,
                                    it,
                                    repository,
                                    token,
                                    user
                                ))
                            }
                            else -> callback(Result.failure(it))
                        }
                    }
                    return
                }
                // Upper-casing makes the unauthorized test case-insensitive. Because startsWith is
                // used, the UNAUTHORIZED raw value followed by extra detail still matches.
                val messageEnum = stringifiedRawMessage.uppercase()
                if (messageEnum.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                    // Mapped to Unauthorized, this always takes the refresh path with
                    // CreateUserRetry7, just like a 401 status.
                    Result.failure<UserDto>(AuthenticationError.Unauthorized).onSuccess {
                        callback(Result.success(it))
                    }.onFailure {
                        when {
                            it is AuthenticationError.Unauthorized ||
                                it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                                val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                                dataSource.refreshToken(true, CreateUserRetry7(
                                    callback,
                                    callRef,
                                    it,
                                    repository,
                                    token,
                                    user
                                ))
                            }
                            else -> callback(Result.failure(it))
                        }
                    }
                    return
                }
                // Each other known message must equal a raw value exactly, compared against the
                // upper-cased message with no prefix match; an unknown message yields null.
                val error = when (messageEnum) {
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
                    else -> null
                }
                // A recognised validation message becomes the matching CreateUserError. For
                // example, a 400 whose upper-cased message equals INVALID_HEIGHT's raw value gives
                // InvalidHeightValue.
                if (error != null) {
                    Result.failure<UserDto>(error).onSuccess {
                        callback(Result.success(it))
                    }.onFailure {
                        when {
                            it is AuthenticationError.Unauthorized ||
                                it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                                val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                                dataSource.refreshToken(true, CreateUserRetry8(
                                    callback,
                                    callRef,
                                    it,
                                    repository,
                                    token,
                                    user
                                ))
                            }
                            else -> callback(Result.failure(it))
                        }
                    }
                    return
                }
                // Fallback for a readable but unrecognised message: InvalidResponse keeps the
                // code, raw body, parsed JSON and the message in its original case, so callers can
                // still inspect the server text.
                Result.failure<UserDto>(
                    NetworkServiceError.InvalidResponse(
                    statusCode, responseBody, jsonObjectWrapper, stringifiedRawMessage
                )
                ).onSuccess {
                    callback(Result.success(it))
                }.onFailure {
                    when {
                        it is AuthenticationError.Unauthorized ||
                            it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                            val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            dataSource.refreshToken(true, CreateUserRetry9(
                                callback,
                                callRef,
                                it,
                                repository,
                                token,
                                user
                            ))
                        }
                        else -> callback(Result.failure(it))
                    }
                }
                return
            }
        }
    }

    /**
     * Called when a network exception occurs talking to the server or when an
     * unexpected exception occurs creating the request or processing the response.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        // No HTTP status exists here, so classification uses only the exception type. Each mapped
        // error then goes through the same refresh check as in onResponse.
        when {
            t is UnknownHostException -> {
                // An unresolvable host, for example when there is no network or no DNS answer,
                // becomes CannotResolveHost wrapping the exception.
                Result.failure<UserDto>(NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )).onSuccess {
                    callback(Result.success(it))
                }.onFailure {
                    when {
                        it is AuthenticationError.Unauthorized ||
                            it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                            val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            dataSource.refreshToken(true, CreateUserRetry10(
                                callback,
                                callRef,
                                it,
                                repository,
                                token,
                                user
                            ))
                        }
                        else -> callback(Result.failure(it))
                    }
                }
            }
            t is SocketTimeoutException -> {
                // A socket timeout keeps its exception inside Timeout, unlike the 408 branch,
                // which passes null.
                val error =  NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
                Result.failure<UserDto>(error).onSuccess {
                    callback(Result.success(it))
                }.onFailure {
                    when {
                        it is AuthenticationError.Unauthorized ||
                            it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                            val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            dataSource.refreshToken(true, CreateUserRetry11(
                                callback,
                                callRef,
                                it,
                                repository,
                                token,
                                user
                            ))
                        }
                        else -> callback(Result.failure(it))
                    }
                }
            }
            else -> {
                // Any other throwable is wrapped unchanged in Failure, so the original exception
                // stays reachable from the error the caller receives.
                Result.failure<UserDto>(NetworkServiceError.Failure(t)).onSuccess {
                    callback(Result.success(it))
                }.onFailure {
                    when {
                        it is AuthenticationError.Unauthorized ||
                            it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599) -> {
                            val dataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            dataSource.refreshToken(true, CreateUserRetry12(
                                callback,
                                callRef,
                                it,
                                repository,
                                token,
                                user
                            ))
                        }
                        else -> callback(Result.failure(it))
                    }
                }
            }
        }
    }
}
