/*
 * Handles the result of a token refresh that followed a failed user update, retries that update
 * with the new token, and reports the outcome through callback. On success it registers a
 * FirebaseTokenProvider for the new token and builds a fresh updateUser call with the same
 * updatedFields. It then checks device network and backend availability, and only after both
 * checks pass does it enqueue the call. The HTTP response or transport failure is mapped either to
 * a UserDto or to a NetworkServiceError, AuthenticationError or UpdateUserError. The new call is
 * written into callRef, so whoever holds that shared reference sees the retry call. When the
 * refresh itself fails, the original error that started the refresh is passed on instead.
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
 * callRef is shared with the caller and receives the retry call; error is the failure from the
 * first update attempt and is reported again if the refresh fails.
 */
class TokenRefreshCallback(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto?>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, Any>
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrNull()!!

            try {
                // This runs before the retry call is built; if it throws, the catch below reports
                // the failure and no retry is attempted.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))

                // Retry the update once the token has been refreshed
                val newCall = repository.userServiceDataSource.updateUser(
                    BearerToken(newToken).toString(),
                    updatedFields
                )

                // The call is built before these checks but is only enqueued after both pass; if
                // either check fails, a ConnectionError is reported and the call is never sent.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected()
                    // isAvailable answers through a lambda, so the enqueue and every later
                    // callback happen inside that lambda rather than in this method.
                    availabilityRepository.isAvailable { backendIsAvailable ->
                        if (!backendIsAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }

                        newCall.enqueue(object : Callback<UserDto?> {
                            override fun onResponse(call: Call<UserDto?>, response: Response<UserDto?>) {
                                val code = response.raw().code
                                // An error response leaves body null, so only a 2xx response with
                                // a non-null body is reported as success; a 2xx with an empty body
                                // falls through to the error mapping.
                                val body = if (response.isSuccessful) response.body() else null

                                if (UserDto::class == Unit::class && code in 200..299) {
                                    callback(Result.success(Unit as UserDto))
                                    return
                                }

                                if (body != null && code in 200..299) {
                                    callback(Result.success(body))
                                    return
                                }

                                callback(
                                    Result.failure(
                                        when (code) {
                                            // 401 and 408 are mapped by status code alone, without
                                            // reading the error body.
                                            401 -> AuthenticationError.Unauthorized
                                            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                            else -> {
                                                // The error body is read once here and reused by
                                                // every error variant below.
                                                val responseBody = response.errorBody()?.string()
                                                var element: JsonElement? = null
                                                // A missing body, invalid JSON or a JSON value that
                                                // is not an object ends in the catch, which records
                                                // the exception and leaves both element and
                                                // parsedMessage null; an object without a message
                                                // field keeps element but leaves parsedMessage null.
                                                var parsedMessage = try {
                                                    element = JsonParser.parseString(responseBody)
                                                    element?.asJsonObject?.get("message")?.asString
                                                } catch (e: Throwable) {
                                                    Firebase.crashlytics.recordException(e)
                                                    element = null
                                                    null
                                                }
                                                when {
                                                    // Any 5xx becomes ServerError whether or not a
                                                    // message was parsed; for example, 503 with
                                                    // {"message":"down"} gives ServerError(body,
                                                    // "down").
                                                    code in 500..599 -> NetworkServiceError.ServerError(
                                                        responseBody,
                                                        parsedMessage
                                                    )

                                                    // A non-5xx code without a message becomes
                                                    // InvalidResponse; for example, 400 with an HTML
                                                    // body gives InvalidResponse(400, body, null, null).
                                                    parsedMessage == null -> NetworkServiceError.InvalidResponse(
                                                        code,
                                                        responseBody,
                                                        element,
                                                        null
                                                    )

                                                    // Both sides are upper-cased, so this prefix test
                                                    // ignores case; a message that starts with the
                                                    // UNAUTHORIZED text maps to Unauthorized even when
                                                    // more words follow.
                                                    parsedMessage.uppercase()
                                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized

                                                    else -> when (parsedMessage.uppercase()) {
                                                        // Here only the message is upper-cased, so each
                                                        // rawValue matches only if it is itself upper-case;
                                                        // an unrecognised message gives null and falls back
                                                        // to InvalidResponse carrying that message.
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
                                                    } ?: NetworkServiceError.InvalidResponse(
                                                        code,
                                                        responseBody,
                                                        element,
                                                        parsedMessage
                                                    )
                                                }
                                            }
                                        }
                                    )
                                )
                            }

                            // Handles failures where no HTTP response arrived: a host lookup
                            // failure and a socket timeout each get their own ConnectionFailure,
                            // and any other throwable becomes Failure.
                            override fun onFailure(call: Call<UserDto?>, t: Throwable) {
                                when (t) {
                                    is UnknownHostException -> callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(t)
                                            )
                                        )
                                    )

                                    is SocketTimeoutException -> callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(t)
                                            )
                                        )
                                    )

                                    else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }

                // This runs as soon as the availability request has started, before any response
                // arrives, and it also runs when the network check failed.
                callRef.element = newCall
            } catch (e: Throwable) {
                // Any exception thrown while registering the provider, building the call or
                // starting the availability check is reported here and recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // This is checked separately from isSuccess; for a failed refresh the caller receives the
        // original error, while the refresh exception itself is only logged as a fixed message.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
