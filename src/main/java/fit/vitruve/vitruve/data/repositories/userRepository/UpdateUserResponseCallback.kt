/*
 * Converts the outcome of a user-update request into a Result for the caller's callback.
 * onResponse accepts a 2xx with a body as success and maps 401 and 408 directly. For other
 * statuses it parses the error body as JSON to read its message, which selects a ServerError,
 * Unauthorized, a specific UpdateUserError or a generic InvalidResponse. onFailure maps transport
 * exceptions to connection errors by exception type. Each path ends in a single callback call.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateUserResponseCallback(private val callback: (Result<Any?>) -> Unit) : Callback<UserDto?> {
    override fun onResponse(call: Call<UserDto?>, response: Response<UserDto?>) {
        val statusCode = response.raw().code
        // The body is read only for successful responses, so error details for any other status
        // come from errorBody instead.
        val body = if (response.isSuccessful) response.body() else null
        // A 2xx with a null body is not a success here: a 204 without content skips the 401 and
        // 408 cases and lands in the error-body parsing.
        val result: Result<Any> = if (UserDto::class == Unit::class && statusCode in 200..299) {
            Result.success(Unit)
        } else if (body != null && statusCode in 200..299) {
            Result.success(body)
        } else when (statusCode) {
            401 -> {
                Result.failure(AuthenticationError.Unauthorized)
            }
            408 -> {
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                )
            }
            else -> {
                // The raw error text is kept and passed into ServerError or InvalidResponse,
                // alongside whatever was parsed from it.
                val rawErrorMessage = response.errorBody()?.string()

                var message: String? = null
                var json: JsonElement? = null

                // A null, non-JSON or non-object body throws here. json is reset as well because
                // it may already hold a value: a body of [1] parses, then fails at asJsonObject.
                try {
                    json = JsonParser.parseString(rawErrorMessage)
                    message = json.asJsonObject["message"]?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    json = null
                    message = null
                }

                // 5xx takes precedence over the message: a 503 whose message starts with the
                // unauthorized text still becomes a ServerError.
                if (statusCode in 500..599) {
                    Result.failure(
                        NetworkServiceError.ServerError(
                            rawErrorMessage,
                            message
                        )
                    )
                } else if (message == null) {
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            httpCode = statusCode,
                            rawErrorMessage,
                            json,
                            null
                        )
                    )
                } else if (message.uppercase(Locale.ROOT)
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                ) {
                    // The prefix test ignores case, so a 403 whose message begins with the
                    // unauthorized text is reported like a 401.
                    Result.failure(AuthenticationError.Unauthorized)
                } else {
                    // Here the whole uppercased message must equal a rawValue exactly, and
                    // rawValue is compared as stored, without the uppercasing used in the prefix
                    // test above.
                    val error = when (message.uppercase(Locale.ROOT)) {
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
                    }

                    // An unrecognised message still yields InvalidResponse, but carrying the
                    // message, unlike the no-message case above, which passes null.
                    if (error != null) {
                        Result.failure(error)
                    } else {
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                httpCode = statusCode,
                                rawErrorMessage,
                                json,
                                message
                            )
                        )
                    }
                }
            }
        }
        callback(result)
    }

    override fun onFailure(call: Call<UserDto?>, t: Throwable) {
        // Only unresolved hosts and socket timeouts get specific connection errors; any other
        // throwable is wrapped in a generic Failure.
        when (t) {
            is UnknownHostException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else ->
                callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
