/*
 * Turns the outcome of a Retrofit call that returns a UserDto into a Result for a caller-supplied
 * callback, or hands it off to a token refresh that repeats the request. onResponse sorts the HTTP
 * response into a success or a typed error. It uses the status code and, for error bodies, the
 * JSON "message" field. onFailure sorts transport exceptions in the same way. Every path builds a
 * Result and passes a success straight to the callback. It then runs one shared check:
 * authentication errors and invalid responses with code 401 or 5xx go to refreshToken, and any
 * other error reaches the callback as a failure.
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
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit Callback for a single request. The constructor values are never read here except to
 * pass them on unchanged to UpdateUserAfterTokenFetch when a refresh is triggered. Because callRef
 * is a mutable holder rather than a Call, the retry object shares the same holder instance as this
 * callback and whoever created it.
 */
class DefaultUserRepositoryUpdateUserCallback(
    private val callback: (result: Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, Any?>,
) : Callback<UserDto> {
    /**
     * Each branch ends in an explicit return, so one response produces one callback invocation or
     * one refreshToken call, never both. The order of the when branches matters. A 401 is caught
     * before the error-body parsing, so its body is never read. A 5xx is classified as ServerError
     * before the message text is looked at.
     */
    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        // The status code is read from the raw OkHttp response, so it is available even when the
        // body could not be converted.
        val code = response.raw().code
        // Retrofit only converts a body for 2xx responses; for any other code body stays null here
        // and the error body is read later instead.
        val body: UserDto? =
            if (response.isSuccessful) response.body()
            else null

        // Branches are tried top to bottom. For example, a 200 with a parsed UserDto takes the
        // second branch. A 204 with no body falls all the way to the final else, where errorBody()
        // is null for a successful response.
        when {
            (UserDto::class.java == Unit::class.java) && (code in 200..299) -> {
                val successValue = Unit as UserDto
                val successResult = Result.success(successValue)

                // The callback is invoked inside this block only when the result is a success.
                // After a success, exceptionOrNull() yields null and the next line returns, so the
                // success is delivered exactly once.
                let {
                    if (successResult.isSuccess) callback(successResult)
                }

                // For a failed Result this yields the stored error, which then feeds the retry
                // decision below.
                val exception = successResult.exceptionOrNull() ?: return

                when {
                    // Retry rule shared by every path: an AuthenticationError.Unauthorized, or an
                    // InvalidResponse whose httpCode is 401 or within 500 to 599, is routed to a
                    // token refresh. Everything else is reported directly.
                    exception is AuthenticationError.Unauthorized ||
                        (exception is NetworkServiceError.InvalidResponse &&
                            (exception.httpCode == 401 || exception.httpCode in 500..599)) -> {
                        // Refresh token and retry.
                        val auth = getInjected(
                            FirebaseAuthenticationDataSource::class
                        )

                        // The first argument is passed as true. The callback object receives the
                        // original error along with the request data, so the code that runs after
                        // the refresh has everything needed to reissue the update.
                        auth.refreshToken(
                            true,
                            UpdateUserAfterTokenFetch(
                                callback = callback,
                                callRef = callRef,
                                error = exception,
                                repository = repository,
                                token = token,
                                updatedFields = updatedFields
                            )
                        )

                        return
                    }

                    else -> {
                        // Errors that do not qualify for a refresh are re-wrapped in a new failure
                        // Result and returned to the caller unchanged.
                        callback(Result.failure(exception))
                        return
                    }
                }
            }

            // Requires both a converted body and a 2xx code. A 2xx without a body skips this
            // branch and is handled by the generic error path.
            body != null && code in 200..299 -> {
                val successValue = body
                val successResult = Result.success(successValue)

                // Same delivery step as the branch above: here the Result always holds the body,
                // so the callback fires and the method returns on the next line.
                let {
                    if (successResult.isSuccess) callback(successResult)
                }

                val exception = successResult.exceptionOrNull() ?: return

                when {
                    exception is AuthenticationError.Unauthorized ||
                        (exception is NetworkServiceError.InvalidResponse &&
                            (exception.httpCode == 401 || exception.httpCode in 500..599)) -> {
                        // Refresh token and retry.
                        val auth = getInjected(
                            FirebaseAuthenticationDataSource::class
                        )

                        auth.refreshToken(
                            true,
                            UpdateUserAfterTokenFetch(
                                callback = callback,
                                callRef = callRef,
                                error = exception,
                                repository = repository,
                                token = token,
                                updatedFields = updatedFields
                            )
                        )

                        return
                    }

                    else -> {
                        callback(Result.failure(exception))
                        return
                    }
                }
            }

            // A plain 401 is mapped to AuthenticationError.Unauthorized before the error body is
            // parsed. Because of this, it always meets the retry rule and triggers refreshToken
            // rather than a failure callback.
            code == 401 -> {
                // Unauthorized.

                val failureValue = AuthenticationError.Unauthorized
                val failureResult = Result.failure<UserDto>(failureValue)

                // The result here is a failure, so the callback is not called in this block. The
                // error continues to the retry check.
                let {
                    if (failureResult.isSuccess) callback(failureResult)
                }

                val exception = failureResult.exceptionOrNull() ?: return

                when {
                    exception is AuthenticationError.Unauthorized ||
                        (exception is NetworkServiceError.InvalidResponse &&
                            (exception.httpCode == 401 || exception.httpCode in 500..599)) -> {
                        // Refresh token and retry.
                        val auth = getInjected(
                            FirebaseAuthenticationDataSource::class
                        )

                        auth.refreshToken(
                            true,
                            UpdateUserAfterTokenFetch(
                                callback = callback,
                                callRef = callRef,
                                error = exception,
                                repository = repository,
                                token = token,
                                updatedFields = updatedFields
                            )
                        )

                        return
                    }

                    else -> {
                        callback(Result.failure(exception))
                        return
                    }
                }
            }

            // A 408 status is turned into a connection timeout. A null cause is passed because the
            // timeout came from the server, not from a thrown exception. It does not meet the
            // retry rule, so it reaches the callback as a failure.
            code == 408 -> {
                // Timeout.

                val failureValue = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                val failureResult = Result.failure<UserDto>(failureValue)

                let {
                    if (failureResult.isSuccess) callback(failureResult)
                }

                // The ConnectionError built above comes back from exceptionOrNull and goes
                // straight to the else branch below.
                val exception = failureResult.exceptionOrNull() ?: return

                when {
                    exception is AuthenticationError.Unauthorized ||
                        (exception is NetworkServiceError.InvalidResponse &&
                            (exception.httpCode == 401 || exception.httpCode in 500..599)) -> {
                        // Refresh token and retry.
                        val auth = getInjected(
                            FirebaseAuthenticationDataSource::class
                        )

                        auth.refreshToken(
                            true,
                            UpdateUserAfterTokenFetch(
                                callback = callback,
                                callRef = callRef,
                                error = exception,
                                repository = repository,
                                token = token,
                                updatedFields = updatedFields
                            )
                        )

                        return
                    }

                    else -> {
                        callback(Result.failure(exception))
                        return
                    }
                }
            }

            else -> {
                // Unsuccessful response.

                val errorMessage = response.errorBody()?.string()

                // Both start as null so that any parse failure below leaves them unset. Later
                // branches treat a null apiErrorMessage as a response they cannot interpret.
                var errorJson: JsonElement? = null
                var apiErrorMessage: String? = null

                // Parsing can fail in several ways, and each one is caught. For example, a null
                // error body, text that is not JSON, or a top-level JSON array such as [1] make
                // asJsonObject throw. If the object has no "message" key, get returns null and
                // apiErrorMessage stays null without throwing.
                try {
                    errorJson = JsonParser.parseString(errorMessage)

                    apiErrorMessage = errorJson
                        ?.asJsonObject
                        ?.get("message")
                        ?.asString
                } catch (e: Throwable) {
                    // The parse failure is recorded in Crashlytics and otherwise swallowed, so the
                    // response is still classified below.
                    Firebase.crashlytics.recordException(e)
                    // Reset because parseString may have succeeded before asJsonObject threw.
                    // After this, errorJson is only non-null for a JSON object.
                    errorJson = null
                }

                when {
                    // Any 5xx becomes ServerError with the raw body text and the optional API
                    // message, whatever that message says.
                    code in 500..599 -> {
                        // Server error.
                        val failureValue = NetworkServiceError.ServerError(errorMessage, apiErrorMessage)
                        val failureResult = Result.failure<UserDto>(failureValue)

                        let {
                            if (failureResult.isSuccess) callback(failureResult)
                        }

                        val exception = failureResult.exceptionOrNull() ?: return

                        when {
                            exception is AuthenticationError.Unauthorized ||
                                (exception is NetworkServiceError.InvalidResponse &&
                                    (exception.httpCode == 401 || exception.httpCode in 500..599)) -> {
                                // Refresh token and retry.
                                val auth = getInjected(
                                    FirebaseAuthenticationDataSource::class
                                )

                                auth.refreshToken(
                                    true,
                                    UpdateUserAfterTokenFetch(
                                        callback = callback,
                                        callRef = callRef,
                                        error = exception,
                                        repository = repository,
                                        token = token,
                                        updatedFields = updatedFields
                                    )
                                )

                                return
                            }

                            else -> {
                                callback(Result.failure(exception))
                                return
                            }
                        }
                    }

                    // Reached for codes other than 401, 408 and 5xx when no message could be
                    // extracted. Because 401 and 5xx were matched earlier, the httpCode stored
                    // here is outside the retry rule. For example, a 400 with the body
                    // {"error":"x"} is delivered as an InvalidResponse failure.
                    apiErrorMessage == null -> {
                        // Invalid response.

                        val failureValue = NetworkServiceError.InvalidResponse(
                            httpCode = code,
                            errorMessage,
                            errorJson,
                            null
                        )
                        val failureResult = Result.failure<UserDto>(failureValue)

                        let {
                            if (failureResult.isSuccess) callback(failureResult)
                        }

                        val exception = failureResult.exceptionOrNull() ?: return

                        when {
                            exception is AuthenticationError.Unauthorized ||
                                (exception is NetworkServiceError.InvalidResponse &&
                                    (exception.httpCode == 401 || exception.httpCode in 500..599)) -> {
                                // Refresh token and retry.
                                val auth = getInjected(
                                    FirebaseAuthenticationDataSource::class
                                )

                                auth.refreshToken(
                                    true,
                                    UpdateUserAfterTokenFetch(
                                        callback = callback,
                                        callRef = callRef,
                                        error = exception,
                                        repository = repository,
                                        token = token,
                                        updatedFields = updatedFields
                                    )
                                )

                                return
                            }

                            else -> {
                                callback(Result.failure(exception))
                                return
                            }
                        }
                    }

                    // Case-insensitive prefix test: a message that begins with the UNAUTHORIZED
                    // raw value in any letter case is treated like an HTTP 401. It is then sent to
                    // the token refresh.
                    apiErrorMessage
                        .uppercase()
                        .startsWith(
                            ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                        ) -> {
                        // Unauthorized.

                        val failureValue = AuthenticationError.Unauthorized
                        val failureResult = Result.failure<UserDto>(failureValue)

                        let {
                            if (failureResult.isSuccess) callback(failureResult)
                        }

                        val exception = failureResult.exceptionOrNull() ?: return

                        when {
                            exception is AuthenticationError.Unauthorized ||
                                (exception is NetworkServiceError.InvalidResponse &&
                                    (exception.httpCode == 401 || exception.httpCode in 500..599)) -> {
                                // Refresh token and retry.
                                val auth = getInjected(
                                    FirebaseAuthenticationDataSource::class
                                )

                                auth.refreshToken(
                                    true,
                                    UpdateUserAfterTokenFetch(
                                        callback = callback,
                                        callRef = callRef,
                                        error = exception,
                                        repository = repository,
                                        token = token,
                                        updatedFields = updatedFields
                                    )
                                )

                                return
                            }

                            else -> {
                                callback(Result.failure(exception))
                                return
                            }
                        }
                    }

                    else -> {
                        // The upper-cased message is compared for exact equality with each
                        // rawValue. A message that matches none of the listed cases yields null,
                        // which sends control to the run block further down.
                        when (apiErrorMessage.uppercase()) {
                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                UpdateUserError.MissingMandatoryFields()
                            }

                            ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue -> {
                                UpdateUserError.MandatoryFieldsCannotBeNull()
                            }

                            ErrorMessage.INVALID_NAME_LENGTH.rawValue -> {
                                UpdateUserError.InvalidNameLength()
                            }

                            ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> {
                                UpdateUserError.InvalidLastNameLength()
                            }

                            ErrorMessage.INVALID_HEIGHT.rawValue -> {
                                UpdateUserError.InvalidHeightValue()
                            }

                            ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> {
                                UpdateUserError.InvalidSportsFieldFormat()
                            }

                            ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> {
                                UpdateUserError.InvalidWeightsFormat()
                            }

                            ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> {
                                UpdateUserError.InvalidBirthDate()
                            }

                            ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue -> {
                                UpdateUserError.NotEnoughPermissionsToUpdateOtherUser()
                            }

                            else -> null
                        }?.let {
                            // Reached only for a recognised validation message. The matching
                            // UpdateUserError is wrapped as the failure.
                            val failureValue = it
                            val failureResult = Result.failure<UserDto>(failureValue)

                            let {
                                if (failureResult.isSuccess) callback(failureResult)
                            }

                            // UpdateUserError values are not covered by the retry rule, so they
                            // end in the callback failure branch.
                            val exception = failureResult.exceptionOrNull() ?: return

                            when {
                                exception is AuthenticationError.Unauthorized ||
                                    (exception is NetworkServiceError.InvalidResponse &&
                                        (exception.httpCode == 401 || exception.httpCode in 500..599)) -> {
                                    // Refresh token and retry.
                                    val auth = getInjected(
                                        FirebaseAuthenticationDataSource::class
                                    )

                                    auth.refreshToken(
                                        true,
                                        UpdateUserAfterTokenFetch(
                                            callback = callback,
                                            callRef = callRef,
                                            error = exception,
                                            repository = repository,
                                            token = token,
                                            updatedFields = updatedFields
                                        )
                                    )

                                    return
                                }

                                else -> {
                                    callback(Result.failure(exception))
                                    return
                                }
                            }
                        } ?: run {
                            // Unrecognized error message.

                            val failureValue = NetworkServiceError.InvalidResponse(
                                httpCode = code,
                                errorMessage,
                                errorJson,
                                apiErrorMessage
                            )
                            // Here the extracted message is kept in the InvalidResponse, unlike
                            // the earlier case where no message was found. This lets callers see
                            // server text that this code does not recognise.
                            val failureResult = Result.failure<UserDto>(failureValue)

                            let {
                                if (failureResult.isSuccess) callback(failureResult)
                            }

                            // The let block above always returns from onResponse, so this run
                            // block only executes when the message lookup produced null.
                            val exception = failureResult.exceptionOrNull() ?: return

                            when {
                                exception is AuthenticationError.Unauthorized ||
                                    (exception is NetworkServiceError.InvalidResponse &&
                                        (exception.httpCode == 401 || exception.httpCode in 500..599)) -> {
                                    // Refresh token and retry.
                                    val auth = getInjected(
                                        FirebaseAuthenticationDataSource::class
                                    )

                                    auth.refreshToken(
                                        true,
                                        UpdateUserAfterTokenFetch(
                                            callback = callback,
                                            callRef = callRef,
                                            error = exception,
                                            repository = repository,
                                            token = token,
                                            updatedFields = updatedFields
                                        )
                                    )

                                    return
                                }

                                else -> {
                                    callback(Result.failure(exception))
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called for transport-level failures where no HTTP response was received. The throwable is
     * first mapped to a typed error, then put through the same retry check as onResponse.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        // Maps the throwable to a typed error. An UnknownHostException becomes CannotResolveHost,
        // a SocketTimeoutException becomes Timeout, and anything else is wrapped in Failure. Each
        // keeps the original throwable as its cause.
        val exception = when (t) {
            is UnknownHostException -> {
                // Failed connection due to a cannot resolve host error.
                val failureValue = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
                val failureResult = Result.failure<UserDto>(failureValue)

                let {
                    if (failureResult.isSuccess) callback(failureResult)
                }

                // exceptionOrNull returns the error just wrapped, and that value becomes the
                // result of this when branch.
                failureResult.exceptionOrNull() ?: return
            }

            is SocketTimeoutException -> {
                // Failed connection due to a timeout error.
                val failureValue = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
                val failureResult = Result.failure<UserDto>(failureValue)

                let {
                    if (failureResult.isSuccess) callback(failureResult)
                }

                failureResult.exceptionOrNull() ?: return
            }

            else -> {
                // Failed connection due to unknown error.
                val failureValue = NetworkServiceError.Failure(t)
                val failureResult = Result.failure<UserDto>(failureValue)

                let {
                    if (failureResult.isSuccess) callback(failureResult)
                }

                failureResult.exceptionOrNull() ?: return
            }
        }

        when {
            // The same retry rule as in onResponse. The errors built in onFailure are
            // ConnectionError or Failure, so they go through the else branch below.
            exception is AuthenticationError.Unauthorized ||
                (exception is NetworkServiceError.InvalidResponse &&
                    (exception.httpCode == 401 || exception.httpCode in 500..599)) -> {
                // Refresh token and retry.
                val auth = getInjected(
                    FirebaseAuthenticationDataSource::class
                )

                // All three branches make the same refreshToken call with the same arguments.
                // Which one runs depends only on the type of t.
                when (t) {
                    is UnknownHostException -> {
                        auth.refreshToken(
                            true,
                            UpdateUserAfterTokenFetch(
                                callback = callback,
                                callRef = callRef,
                                error = exception,
                                repository = repository,
                                token = token,
                                updatedFields = updatedFields
                            )
                        )
                    }

                    is SocketTimeoutException -> {
                        auth.refreshToken(
                            true,
                            UpdateUserAfterTokenFetch(
                                callback = callback,
                                callRef = callRef,
                                error = exception,
                                repository = repository,
                                token = token,
                                updatedFields = updatedFields
                            )
                        )
                    }

                    else -> {
                        auth.refreshToken(
                            true,
                            UpdateUserAfterTokenFetch(
                                callback = callback,
                                callRef = callRef,
                                error = exception,
                                repository = repository,
                                token = token,
                                updatedFields = updatedFields
                            )
                        )
                    }
                }

                return
            }

            else -> {
                // Delivers the connection error as a failure. Its cause lets the caller tell a DNS
                // failure, a timeout and other errors apart.
                callback(Result.failure(exception))
                return
            }
        }
    }
}
