/*
 * Turns Retrofit responses and failures for an update-user request into a Result for the callback.
 * A 2xx response with a body becomes a success. Otherwise 401 and 408 map directly, 5xx becomes
 * ServerError, and other statuses are classified by the "message" field of the JSON error body,
 * matched against ErrorMessage values. Transport exceptions in onFailure are mapped by type, and
 * every path invokes the callback exactly once.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
import fit.vitruve.vitruve.data.models.user.UserDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.reflect.KClass

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateUserCallback(
    private val callback: (Result<UserDto>) -> Unit,
): Callback<UserDto> {
    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {

        val httpStatusCode = response.raw().code

        // isSuccessful covers only 2xx, so any other status leaves body null and lands in the
        // error branch below.
        val body: UserDto? = when (response.isSuccessful) {
            true -> response.body()
            else -> null
        }

        // A Unit-typed request succeeds on any 2xx status without needing a body
        when (UserDto::class as KClass<*>) {
            Unit::class -> {
                if (httpStatusCode in 200..299) {
                    return callback(Result.success(Unit as UserDto))
                }
            }
        }

        // A 2xx response with no body is also treated as an error. For example, a 204 without an
        // error body fails parsing, leaves the message null and ends as InvalidResponse(204, null,
        // null, null).
        if (body == null || httpStatusCode !in 200..299) {
            when (httpStatusCode) {
                401 -> return callback(Result.failure(AuthenticationError.Unauthorized))
                408 -> return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            }

            // The error body is read once here and reused in every error built below.
            val errorBodyStr = response.errorBody()?.string()
            var mayBeJsonError: JsonElement? = null

            // A non-JSON or non-object body clears mayBeJsonError and yields a null message, and
            // the exception is recorded. A JSON object without "message" keeps the parsed JSON but
            // also yields a null message.
            val errorMessage: String? = runCatching {
                mayBeJsonError = JsonParser.parseString(errorBodyStr)
                val errorJson = mayBeJsonError?.asJsonObject
                errorJson?.get("message")?.asString
            }.onFailure { exception ->
                mayBeJsonError = null
                Firebase.crashlytics.recordException(exception)
            }.getOrNull()

            // This check comes before the message check, so a 5xx is a ServerError even when no
            // message was parsed.
            if (httpStatusCode in (500..599)) {
                return callback(Result.failure(NetworkServiceError.ServerError(errorBodyStr, errorMessage)))
            }

            // Without a message no further classification is possible, so the status, raw body and
            // any parsed JSON are returned as InvalidResponse.
            val realErrorMessage = errorMessage ?:
            return callback(Result.failure(NetworkServiceError.InvalidResponse(httpStatusCode, errorBodyStr, mayBeJsonError, null)))

            // This is a case-insensitive prefix match, so any message starting with the
            // UNAUTHORIZED text is an authentication error whatever the status.
            when {
                realErrorMessage.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                    return callback(Result.failure(AuthenticationError.Unauthorized))
            }

            var processedError: UpdateUserError? = null

            // Each case is an exact match on the uppercased message. A message that matches none
            // of them falls through to InvalidResponse, which carries the message text.
            when (realErrorMessage.uppercase(Locale.ROOT)) {
                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> processedError = UpdateUserError.MissingMandatoryFields()
                ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue -> processedError = UpdateUserError.MandatoryFieldsCannotBeNull()
                ErrorMessage.INVALID_NAME_LENGTH.rawValue -> processedError = UpdateUserError.InvalidNameLength()
                ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> processedError = UpdateUserError.InvalidLastNameLength()
                ErrorMessage.INVALID_HEIGHT.rawValue -> processedError = UpdateUserError.InvalidHeightValue()
                ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> processedError = UpdateUserError.InvalidSportsFieldFormat()
                ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> processedError = UpdateUserError.InvalidWeightsFormat()
                ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> processedError = UpdateUserError.InvalidBirthDate()
                ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue -> processedError = UpdateUserError.NotEnoughPermissionsToUpdateOtherUser()
            }

            if (processedError != null) {
                return callback(Result.failure(processedError))
            }

            callback(Result.failure(NetworkServiceError.InvalidResponse(httpStatusCode, errorBodyStr, mayBeJsonError, realErrorMessage)))
            return
        }

        callback(Result.success(body))
    }

    override fun onFailure(
        call: Call<UserDto>,
        t: Throwable,
    ) {
        // The exception is kept as the base of the specific connection failure. Any other
        // throwable becomes a generic Failure.
        when (t) {
            is UnknownHostException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(baseException = t))))

            is SocketTimeoutException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(baseException = t))))

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }

        return
    }
}
