/*
 * Translates the Retrofit outcome of a create-user request into a Result<UserDto> for the caller's
 * callback. onResponse checks the response in a fixed order: a 2xx with a body is success and 401
 * or 408 map directly. After that the error body is parsed for its message field, 5xx becomes
 * ServerError, and known messages map to CreateUserError types. onFailure maps transport
 * exceptions to connection errors, and each branch ends in a single callback call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateUserError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CreateUserResponseCallback(
    private val callback: (result: Result<UserDto>) -> Unit
) : Callback<UserDto> {

    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        val code = response.raw().code
        val responseSuccessful = response.isSuccessful
        val data = if (responseSuccessful)
            response.body()
        else
            null

        val expectedResponseType = UserDto::class

        if (expectedResponseType == Unit::class && code in 200..299) {
            callback(Result.success(Unit as UserDto))
            return
        }

        // A 2xx reply without a body, such as an empty 204, does not count as success and falls
        // through to the error handling below.
        if (data != null && code in 200..299) {
            callback(Result.success(data))
            return
        }

        // 401 and 408 are decided from the status alone, before any error body is read.
        if (code == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        if (code == 408) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            return
        }

        // The error body can be read only once, so the raw text is kept and reused in every error
        // built below.
        val rawErrorResponseBody = response.errorBody()?.string()
        var gson: JsonElement? = null
        var errorCode: String? = null

        // Any failure while reading the error body discards both the parsed body and the message
        runCatching {
            gson = JsonParser.parseString(rawErrorResponseBody)
            // A JSON object without a message field leaves errorCode null. A body that is not a
            // JSON object makes asJsonObject throw, which is handled in onFailure below.
            errorCode = gson?.asJsonObject?.get("message")?.asString
        }.onFailure {
            Firebase.crashlytics.recordException(it)
            gson = null
            errorCode = null
        }

        // Server errors are reported as ServerError whatever message they carry, so the message
        // mapping below applies only to other codes.
        if (code in 500..599) {
            callback(
                Result.failure(
                    NetworkServiceError.ServerError(
                        rawErrorResponseBody,
                        errorCode
                    )
                )
            )
            return
        }

        // For example, a 400 whose body cannot be read as a JSON object ends here as
        // InvalidResponse(400, raw body, null, null).
        if (errorCode == null) {
            callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        httpCode = code,
                        rawErrorResponseBody,
                        gson,
                        null
                    )
                )
            )
            return
        }

        // Because the message is upper-cased, the when below matches only rawValues written in
        // upper case.
        val upperErrorCode = errorCode!!.uppercase()

        // This is a prefix match with both sides upper-cased, so a message that starts with that
        // value and continues with extra text is still Unauthorized, whatever its status code.
        if (upperErrorCode.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        val error = when (upperErrorCode) {
            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                CreateUserError.MissingMandatoryFields()
            ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue ->
                CreateUserError.InvalidSportsFieldFormat()
            ErrorMessage.INVALID_NAME_LENGTH.rawValue ->
                CreateUserError.InvalidNameLength()
            ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue ->
                CreateUserError.InvalidLastNameLength()
            ErrorMessage.INVALID_HEIGHT.rawValue ->
                CreateUserError.InvalidHeightValue()
            ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue ->
                CreateUserError.InvalidWeightsFormat()
            ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue ->
                CreateUserError.InvalidBirthDate()
            ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue ->
                CreateUserError.InvalidRegisteredFieldFormat()
            else -> null
        }

        // A message that matches no known value is kept, together with the parsed JSON, in
        // InvalidResponse so the caller still sees them.
        if (error == null) {
            callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        httpCode = code,
                        rawErrorResponseBody,
                        gson,
                        errorCode
                    )
                )
            )
            return
        }

        callback(Result.failure(error))
    }

    /**
     * Connection-level failures arrive here instead of onResponse. DNS failures and socket
     * timeouts keep their exception inside ConnectionError, and anything else is wrapped in
     * Failure.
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
    }
}
