/*
 * Retries user creation once a token refresh reports its outcome. When invoked with the refresh
 * result, it either forwards the earlier error or registers the fresh token and builds a Retrofit
 * createUser call with it. That call is enqueued only after the local network and backend
 * availability checks pass. The Retrofit response becomes one Result<UserDto>: the body on 2xx,
 * otherwise a typed error chosen first by status code and then by the "message" field of the JSON
 * error body. The built call is written into the shared callRef, and FirebaseTokenSupplier is what
 * gets registered for FirebaseToken.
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
 * Runs as the continuation of a token refresh. callback receives the final outcome, callRef is
 * overwritten with the retried call, error is what gets reported if the refresh failed, and user
 * is the payload that is sent again.
 */
class CreateUserTokenCallback(
    private val callback: ((Result<UserDto>) -> Unit),
    private val callRef: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto
): ((Result<String>) -> Unit) {
    /**
     * Success and failure of refreshResult exclude each other, so exactly one of the two branches below
     * reports a result.
     */
    override fun invoke(refreshResult: Result<String>) {
        if (refreshResult.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was just checked.
            val newToken = refreshResult.getOrThrow()
            try {
                 // The refreshed token is both registered for FirebaseToken and used as the bearer
                 // header of the retried call; the call is only built here, not yet sent.
                 registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))
                val call = repository.userServiceDataSource.createUser(BearerToken(newToken).toString(), user)

                // The network and backend checks run before enqueueing. If either fails, a
                // ConnectionError is reported and the built call is never sent, though it is still
                // stored in callRef.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    availabilityRepository.isAvailable { available ->
                        if (!available) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        } else {
                            call.enqueue(object : Callback<UserDto> {
                                override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
                                    // The status code comes from the raw OkHttp response, so it is
                                    // available even when no body was parsed; every branch below
                                    // compares against it.
                                    val code = response.raw().code
                                    val result = if (response.isSuccessful) response.body() else null

                                    //región flexible para objetos nulos:
                                    if (UserDto::class.java == Unit::class.java && code in 200..299) {
                                        @Suppress("UNCHECKED_CAST")
                                        callback(Result.success(Unit as UserDto))
                                        return
                                    }

                                    // A 2xx response with a null body falls through to error
                                    // handling. Retrofit gives no error body for successful
                                    // responses, so errorString is null, parsing throws and is
                                    // recorded, and the result is InvalidResponse(code, null,
                                    // null, null).
                                    if (result != null && code in 200..299) {
                                        callback(Result.success(result))
                                        return
                                    } else {
                                        // 401 and 408 are decided by status alone, before the
                                        // error body is read.
                                        if (code == 401) {
                                            callback(Result.failure(AuthenticationError.Unauthorized))
                                            return
                                        } else if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                                            // An HTTP-level timeout has no exception to carry, so
                                            // Timeout gets null, unlike the SocketTimeoutException
                                            // path in onFailure.
                                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                            return
                                        }

                                        val errorString = response.errorBody()?.string()
                                        // A parse failure at any step discards both the element and the message
                                        val (jsonElement: JsonElement?, errorMessage: String?) = try {
                                            val element = JsonParser.parseString(errorString)
                                            // asJsonObject throws for arrays or primitives, and
                                            // asString throws when message is JSON null, so those
                                            // bodies end in the catch. A missing message key keeps
                                            // the element with a null message. Example:
                                            // {"message":"X"} gives (element, "X").
                                            element to element?.asJsonObject?.get("message")?.asString
                                        } catch (e: Throwable) {
                                            Firebase.crashlytics.recordException(e)
                                            null to null
                                        }

                                        // Server errors skip the message mapping below and keep
                                        // both the raw body text and any extracted message.
                                        if (code in 500..599) {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ServerError(
                                                        errorString,
                                                        errorMessage
                                                    )
                                                )
                                            )
                                            return
                                        }

                                        // Reached for non-5xx codes whose body has no usable
                                        // message; the parsed element, if any, is still passed on.
                                        if (errorMessage == null) {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        code,
                                                        errorString,
                                                        jsonElement,
                                                        null
                                                    )
                                                )
                                            )
                                            return
                                        }

                                        // This is a case-insensitive prefix match, so a message
                                        // beginning with the unauthorized text maps to
                                        // Unauthorized whatever the status code, for example a
                                        // 403.
                                        if (errorMessage.uppercase()
                                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                        ) {
                                            callback(Result.failure(AuthenticationError.Unauthorized))
                                            return
                                        }

                                        // The uppercased message must equal a raw value exactly.
                                        // Any other message yields null, and the run block then
                                        // reports InvalidResponse with that message and returns
                                        // from onResponse, since run is inline.
                                        val userError =
                                            when (errorMessage.uppercase()) {
                                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateUserError.MissingMandatoryFields()
                                                ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> CreateUserError.InvalidSportsFieldFormat()
                                                ErrorMessage.INVALID_NAME_LENGTH.rawValue -> CreateUserError.InvalidNameLength()
                                                ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> CreateUserError.InvalidLastNameLength()
                                                ErrorMessage.INVALID_HEIGHT.rawValue -> CreateUserError.InvalidHeightValue()
                                                ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> CreateUserError.InvalidWeightsFormat()
                                                ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> CreateUserError.InvalidBirthDate()
                                                ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue -> CreateUserError.InvalidRegisteredFieldFormat()
                                                else -> null
                                            } ?: run {
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            code,
                                                            errorString,
                                                            jsonElement,
                                                            errorMessage
                                                        )
                                                    )
                                                )
                                                return
                                            }
                                        callback(Result.failure(userError))
                                        return
                                    }

                                }

                                // Failures with no HTTP response are split into unresolvable host,
                                // socket timeout, and everything else as a generic Failure.
                                override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                        is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        }
                    }
                }
                // Assigned once the checks have been started, whether or not the call is later
                // enqueued, and it replaces whatever callRef held.
                callRef.element = call
            } catch (t: Throwable) {
                // Exceptions thrown synchronously in this block, such as from registering the
                // token or building the call, are reported as Failure and then recorded in
                // Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // A failed refresh reports the error given at construction, not the refresh exception,
        // which is only noted with a fixed log message.
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
