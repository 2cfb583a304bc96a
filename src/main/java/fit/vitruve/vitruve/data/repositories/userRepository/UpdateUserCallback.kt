/*
 * Turns the outcome of an asynchronous user-update request into one Result for the supplied
 * callback. onResponse handles HTTP replies: a 2xx reply with a body succeeds, and 401 and 408 map
 * to fixed errors. Any other reply has its error body parsed as JSON so that its "message" field
 * can choose the error. onFailure handles exceptions raised when no reply arrived.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
import fit.vitruve.vitruve.data.models.user.UserDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateUserCallback(
    private val callback: (Result<UserDto>) -> Unit
) : Callback<UserDto> {
    override fun onResponse(
        call: Call<UserDto>,
        response: Response<UserDto>
    ) {
        // The status code comes from the raw response, and together with whether a body is present
        // it chooses the branch below.
        val code = response.raw().code
        val dto = response.body()

        when {
            // A Unit response type succeeds on any 2xx code, even without a body
            UserDto::class.java == Unit::class.java && code in 200..299 -> {
                callback(Result.success(Unit as UserDto))
            }
            // Success needs both a 2xx code and a non-null body, so a 2xx reply with a null body
            // falls through to the error branch.
            dto != null && code in 200..299 -> {
                callback(Result.success(dto))
            }

            // A 401 is mapped before the error body is read, so its message is never inspected.
            code == 401 -> {
                callback(Result.failure(AuthenticationError.Unauthorized))
            }
            // There is no exception behind an HTTP 408, so the timeout carries a null cause,
            // unlike the timeout case in onFailure.
            code == 408 -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            }
            else -> {
                // The body text is read once here and reused in every error built below.
                val responseErrorBody = response.errorBody()?.string()
                // The result is the parsed JSON tree paired with its "message" string. If parsing
                // or the object access throws, both become null and the exception is recorded in
                // Crashlytics instead of escaping.
                val (parsedData, error) = try {
                    val parsedData = JsonParser.parseString(responseErrorBody)
                    val parsedMessage = parsedData.asJsonObject["message"]?.asString
                    parsedData to parsedMessage
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    null to null
                }

                when {
                    // A 5xx code takes priority over any message, so it is reported as a server
                    // error even when the body carries a known message.
                    code in 500..599 -> {
                        callback(Result.failure(NetworkServiceError.ServerError(responseErrorBody, error)))
                    }
                    // Without a readable message, the code, raw body and parsed tree are kept for
                    // diagnosis.
                    error == null -> {
                        callback(Result.failure(NetworkServiceError.InvalidResponse(code, responseErrorBody, parsedData, null)))
                    }
                    // This is a case-insensitive prefix match, so any message that begins with the
                    // unauthorized text, even with trailing detail, is treated like a 401.
                    error.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                        callback(Result.failure(AuthenticationError.Unauthorized))
                    }
                    else -> {
                        // The uppercased message is compared with each rawValue as stored, and any
                        // message that is not recognised yields null.
                        val uiError = when (error.uppercase()) {
                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> { UpdateUserError.MissingMandatoryFields() }
                            ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue -> { UpdateUserError.MandatoryFieldsCannotBeNull() }
                            ErrorMessage.INVALID_NAME_LENGTH.rawValue -> { UpdateUserError.InvalidNameLength() }
                            ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> { UpdateUserError.InvalidLastNameLength() }
                            ErrorMessage.INVALID_HEIGHT.rawValue -> { UpdateUserError.InvalidHeightValue() }
                            ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> { UpdateUserError.InvalidSportsFieldFormat() }
                            ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> { UpdateUserError.InvalidWeightsFormat() }
                            ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> { UpdateUserError.InvalidBirthDate() }
                            ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue -> { UpdateUserError.NotEnoughPermissionsToUpdateOtherUser() }
                            else -> { null }
                        }
                        if (uiError != null) {
                            callback(Result.failure(uiError))
                        } else {
                            // Unrecognised messages still fail, as an InvalidResponse that carries
                            // the message text.
                            callback(Result.failure(NetworkServiceError.InvalidResponse(code, responseErrorBody, parsedData, error))) } } } } } }

    /**
     * This is reached only when no HTTP reply arrived. The exception type picks the connection
     * error, and the original throwable is kept as its cause in every case.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    } }
