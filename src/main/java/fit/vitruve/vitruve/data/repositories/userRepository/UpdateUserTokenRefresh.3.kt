/*
 * Retries a user update once a token refresh finishes, and turns the retried call's outcome into a
 * typed Result for the caller. The class is both the handler for the refresh result and the
 * Retrofit callback for the retried call. invoke stores the new token, builds the update call with
 * it, checks the network and then the backend availability, and enqueues itself, so onResponse or
 * onFailure delivers the final Result. If the refresh fails, the caller gets the error that
 * started the refresh instead.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError.Unauthorized
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.ConnectionError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.Failure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.ServerError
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

class UpdateUserTokenRefresh(
    val callback: (Result<UserDto>) -> Unit,
    val callRef: Ref.ObjectRef<Call<UserDto>?>,
    val error: Throwable,
    val repository: DefaultUserRepository,
    val token: String,
    val updatedFields: Map<String, Any>
) : (Result<String>) -> Unit, Callback<UserDto> {
    /**
     * Runs once with the refresh outcome: success goes to the retry path, and failure goes to the
     * takeIf block at the end.
     */
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Registers the refreshed token as the FirebaseToken singleton before the update
                // call is built with it.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                callRef.element =
                    repository.userServiceDataSource.updateUser(BearerToken(token = newToken).toString(), updatedFields).apply {
                        // The call object already exists here, but when the device is offline it
                        // is never enqueued and the caller gets NetworkUnavailable.
                        if (!NetworkUtils().isNetworkAvailable()) {
                            callback(Result.failure(ConnectionError(ConnectionFailure.NetworkUnavailable)))
                        } else {
                            val availabilityRepository = getInjected(AvailabilityRepository::class)
                            // Availability arrives in a callback, so enqueueing is deferred until
                            // it answers; return@isAvailable leaves only this lambda.
                            availabilityRepository.isAvailable { isAvailable ->
                                if (!isAvailable) {
                                    callback(Result.failure(ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                                    return@isAvailable
                                }
                                // Inside apply, this is the Call, so the outer object is passed
                                // explicitly so that its onResponse and onFailure handle the
                                // reply.
                                enqueue(this@UpdateUserTokenRefresh)
                            }
                        }
                    }
            } catch (e: Throwable) {
                // Any exception while building or dispatching the call goes to the caller as
                // Failure and is also recorded.
                callback(Result.failure(Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // takeIf yields error only when the refresh failed, so the caller receives the original
        // error and not the refresh exception; on success this evaluates to null and nothing
        // happens.
        error.takeIf { result.exceptionOrNull() != null }?.let { e ->
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(e))
        }
    }

    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        // The body is read only for successful responses; otherwise it stays null.
        val body = if (response.isSuccessful) response.body() else null
        val errorCode = response.raw().code

        // Success needs both a 2xx code and a body, so a 2xx reply without a body falls through to
        // the error mapping below.
        if (errorCode in 200..299 && body != null) {
            callback(Result.success(body))
            return
        }

        when (errorCode) {
            // 401 maps straight to Unauthorized and 408 to a Timeout with no cause, without
            // reading the error body.
            401 -> callback(Result.failure(Unauthorized))
            408 -> callback(Result.failure(ConnectionError(ConnectionFailure.Timeout(null))))
            else -> {
                // Reading the error body consumes it, so it is read once and the raw text is kept
                // for the error objects built below.
                val errorMessageResult: String? = response.errorBody()?.string()
                var errorJson: JsonElement? = null
                // Takes the top-level "message" string. If the text is not a JSON object, the
                // throw is caught, recorded, and both errorJson and the message end up null.
                val errorMessage = try {
                    errorJson = JsonParser.parseString(errorMessageResult)
                    errorJson?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    errorJson = null
                    null
                }

                // Any 5xx gives ServerError whatever the message says, for example 503 with any
                // body.
                if (errorCode in 500..599) {
                    callback(Result.failure(ServerError(errorMessageResult, errorMessage)))
                } else if (errorMessage != null) {
                    // The upper-cased message is used for the prefix check and for the exact match
                    // against the ErrorMessage raw values below.
                    val upperMessage = errorMessage.uppercase()
                    // Any message beginning with the unauthorized marker means the session is no longer valid
                    if (upperMessage.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                        return callback(Result.failure(Unauthorized))
                    }
                    val knownError: UpdateUserError?
                    when(upperMessage) {
                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                            knownError = UpdateUserError.MissingMandatoryFields()
                        ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue ->
                            knownError = UpdateUserError.MandatoryFieldsCannotBeNull()
                        ErrorMessage.INVALID_NAME_LENGTH.rawValue ->
                            knownError = UpdateUserError.InvalidNameLength()
                        ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue ->
                            knownError = UpdateUserError.InvalidLastNameLength()
                        ErrorMessage.INVALID_HEIGHT.rawValue ->
                            knownError = UpdateUserError.InvalidHeightValue()
                        ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue ->
                            knownError = UpdateUserError.InvalidSportsFieldFormat()
                        ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue ->
                            knownError = UpdateUserError.InvalidWeightsFormat()
                        ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue ->
                            knownError = UpdateUserError.InvalidBirthDate()
                        ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue ->
                            knownError = UpdateUserError.NotEnoughPermissionsToUpdateOtherUser()
                        else -> knownError = null
                    }

                    // A message that matches no known value still reaches the caller as
                    // InvalidResponse carrying the code, raw body, parsed JSON and message.
                    if (knownError != null) {
                        callback(Result.failure(knownError))
                    } else {
                        callback(Result.failure(NetworkServiceError.InvalidResponse(errorCode, errorMessageResult, errorJson, errorMessage)))
                    }
                } else {
                    // A non-5xx code with no readable message, for example a 404 with a plain-text
                    // body, gives InvalidResponse with a null message.
                    callback(Result.failure(NetworkServiceError.InvalidResponse(errorCode, errorMessageResult, errorJson, null)))
                }
            }
        }
    }

    /**
     * Handles transport failures where no HTTP response exists: an unknown host maps to
     * CannotResolveHost, a socket timeout maps to Timeout with its cause, and anything else maps
     * to Failure.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(Failure(t)))
        }
    }
}
