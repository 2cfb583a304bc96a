/*
 * Handles the result of a token refresh by retrying a user update with the new token. On success
 * it registers the new token under FirebaseToken, builds the update call with updatedFields, and
 * checks device connectivity and then backend reachability before enqueueing it. HTTP responses
 * and transport exceptions are turned into typed successes or failures for the single callback.
 * The built call is written into the shared call reference. A failed refresh reports the original
 * error instead.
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
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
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
 * Refresh-result callback. The caller supplies the final update callback, the shared call slot,
 * and the error to report if the refresh itself fails.
 */
private class RefreshTokenResultHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, Any?>,
) : (Result<String>) -> Unit {
    /**
     * Every reachable path delivers the outcome to callback. Note that a success result also falls
     * through to the exceptionOrNull check, which is null for a success, so callback is not called
     * twice.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val newToken = result.getOrThrow()
                val firebaseTokenProvider = FirebaseTokenProvider(newToken)
                // Registration happens before the call is built, so it is done even when
                // connectivity checks later fail.
                registerSingleton(FirebaseToken::class, firebaseTokenProvider)

                // The header is built from the fresh token, not from the token field.
                val updatedCall = repository.userServiceDataSource.updateUser(
                    BearerToken(newToken).toString(),
                    updatedFields
                )

                val networkUtils = NetworkUtils()
                // The local network check runs first, so the backend reachability query is skipped
                // when the device is offline.
                if (!networkUtils.isNetworkAvailable()) {
                    val networkError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(networkError))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable { isBackendReachable ->
                        if (!isBackendReachable) {
                            val unreachableError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(unreachableError))
                            // This leaves only the availability lambda, so updatedCall is never
                            // enqueued when the backend is unreachable.
                            return@isAvailable
                        }

                        updatedCall.enqueue(object : Callback<UserDto> {
                            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
                                val statusCode = response.raw().code
                                // The body is read only for successful responses. A 2xx with a
                                // null body skips both success checks and reaches the status-code
                                // mapping below.
                                val responseBody = if (response.isSuccessful) response.body() else null

                                if (Unit::class == UserDto::class && statusCode in 200..299) {
                                    callback(Result.success(Unit as UserDto))
                                    return
                                }
                                if (responseBody != null && statusCode in 200..299) {
                                    callback(Result.success(responseBody))
                                    return
                                }

                                // 401 and 408 are mapped before any error-body parsing.
                                when (statusCode) {
                                    401 -> {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                        return
                                    }
                                    408 -> {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                        return
                                    }
                                    else -> {
                                        // For a successful response with no body, errorBody() is
                                        // null. For example, a 204 parses nothing, keeps
                                        // errorMessage null and ends as InvalidResponse(204, ...).
                                        val errorBodyString = response.errorBody()?.string()
                                        var jsonObject: JsonElement? = null
                                        var errorMessage: String? = null
                                        try {
                                            jsonObject = JsonParser.parseString(errorBodyString)
                                            // If the body is valid JSON but not an object,
                                            // asJsonObject throws after jsonObject was assigned.
                                            // The catch then clears it.
                                            errorMessage = jsonObject?.asJsonObject?.get("message")?.asString
                                        } catch (e: Throwable) {
                                            Firebase.crashlytics.recordException(e)
                                            // Any parse failure leaves jsonObject and errorMessage
                                            // null, so non-5xx codes fall to InvalidResponse.
                                            jsonObject = null
                                        }

                                        when {
                                            // 5xx codes win over message matching, so a server
                                            // error whose message says unauthorized is still
                                            // reported as ServerError.
                                            statusCode in 500..599 -> {
                                                callback(Result.failure(NetworkServiceError.ServerError(errorBodyString, errorMessage)))
                                                return
                                            }
                                            // With no message there is nothing to match, so the
                                            // raw body and any parsed JSON are returned for
                                            // inspection.
                                            errorMessage == null -> {
                                                callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBodyString, jsonObject, null)))
                                                return
                                            }
                                            // This is a case-insensitive prefix match, so longer
                                            // messages that begin with the unauthorized text also
                                            // become Unauthorized.
                                            errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                callback(Result.failure(AuthenticationError.Unauthorized))
                                                return
                                            }
                                            else -> {
                                                // Check specific error messages
                                                val specificError: UpdateUserError? = when (errorMessage.uppercase()) {
                                                    // The message is upper-cased but each rawValue is
                                                    // compared as stored, so a branch matches only when
                                                    // rawValue equals the upper-cased message exactly.
                                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> UpdateUserError.MissingMandatoryFields()
                                                    ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue -> UpdateUserError.MandatoryFieldsCannotBeNull()
                                                    ErrorMessage.INVALID_NAME_LENGTH.rawValue -> UpdateUserError.InvalidNameLength()
                                                    ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> UpdateUserError.InvalidLastNameLength()
                                                    ErrorMessage.INVALID_HEIGHT.rawValue -> UpdateUserError.InvalidHeightValue()
                                                    ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> UpdateUserError.InvalidSportsFieldFormat()
                                                    ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> UpdateUserError.InvalidWeightsFormat()
                                                    ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> UpdateUserError.InvalidBirthDate()
                                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue -> UpdateUserError.NotEnoughPermissionsToUpdateOtherUser()
                                                    else -> null
                                                }
                                                if (specificError != null) {
                                                    callback(Result.failure(specificError))
                                                    return
                                                }
                                                // If no specific message matched, the extracted
                                                // message is kept alongside the status code and
                                                // body.
                                                callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBodyString, jsonObject, errorMessage)))
                                                return
                                            }
                                        }
                                    }
                                }
                            }

                            // Transport-level failures are mapped by exception type. Unknown host
                            // and socket timeout get dedicated ConnectionFailure cases, and
                            // everything else is wrapped as Failure.
                            override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                when (t) {
                                    is UnknownHostException -> {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                        return
                                    }
                                    is SocketTimeoutException -> {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                        return
                                    }
                                    else -> {
                                        callback(Result.failure(NetworkServiceError.Failure(t)))
                                        return
                                    }
                                }
                            }
                        })
                    }
                }
                // This runs after the if/else, so the slot receives the call even when the device
                // is offline and the call is never enqueued.
                call.element = updatedCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
                return
            }
        }
        // A failed refresh reports the error the caller supplied, not the refresh exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
